-- Stands in for a SQL Server database, on H2 in MSSQLServer mode (URL in example/sqlserver.properties, which runs this
-- script at each connection): the connector tests' tables in schema shop, a stored procedure (an H2 alias whose Java
-- body is its definition), SQL Server's functions (aliases of almero.stubs.sqlserver.SqlServerFunctions) and the sys
-- catalog views SqlServerCrawler reads, as tables filled from H2's INFORMATION_SCHEMA (rebuilt at each run).
-- The test data is made only once per database (if not exists / merge), so that the procedure is compiled once.
create schema if not exists shop;
create table if not exists shop.customer (
  id int primary key,
  name nvarchar(40) not null,
  created datetime2
);
comment on table shop.customer is 'Customers of the shop';
comment on column shop.customer.name is 'Full name';
create table if not exists shop.order_line (
  order_no int,
  line_no int,
  customer_id int not null references shop.customer (id),
  amount decimal(10, 2),
  primary key (order_no, line_no)
);
-- A name holding a dot, which only a bracket-quoted name passed to OBJECT_ID reaches.
create table if not exists shop.[order.archive] (order_no int primary key, archived datetime2);
create view if not exists shop.customer_total as
  select c.name, sum(l.amount) as total from shop.customer c join shop.order_line l on l.customer_id = c.id group by c.name;
comment on view shop.customer_total is 'Total per customer';
merge into shop.customer key (id) values (1, 'Ada', timestamp '2024-01-02 03:04:05'), (2, 'Bob', null), (3, 'Cy', timestamp '2024-05-06 07:08:09');
merge into shop.order_line key (order_no, line_no) values (10, 1, 1, 12.50), (10, 2, 1, 3.25), (11, 1, 2, 99.99);
create alias if not exists shop.add_order_line as $$
void addOrderLine(java.sql.Connection connection, int orderNo, int lineNo, int customerId, java.math.BigDecimal amount)
    throws java.sql.SQLException {
  try (java.sql.PreparedStatement insert = connection.prepareStatement("insert into shop.order_line values (?, ?, ?, ?)")) {
    insert.setInt(1, orderNo); insert.setInt(2, lineNo); insert.setInt(3, customerId); insert.setBigDecimal(4, amount);
    insert.executeUpdate();
  }
}$$;

create alias if not exists db_name for 'almero.stubs.sqlserver.SqlServerFunctions.dbName';
create alias if not exists has_dbaccess for 'almero.stubs.sqlserver.SqlServerFunctions.hasDbAccess';
create alias if not exists schema_name for 'almero.stubs.sqlserver.SqlServerFunctions.schemaName';
create alias if not exists object_id for 'almero.stubs.sqlserver.SqlServerFunctions.objectId';

drop schema if exists sys cascade;
create schema sys;
create table sys.databases (database_id int, name nvarchar(128));
insert into sys.databases select 1, catalog_name from "INFORMATION_SCHEMA"."INFORMATION_SCHEMA_CATALOG_NAME";
create table sys.schemas (schema_id int, name nvarchar(128));
insert into sys.schemas select row_number() over (order by schema_name), schema_name from "INFORMATION_SCHEMA"."SCHEMATA";
-- SQL Server's types, each with the H2 data type that stands for it (h2_type, a column of this stand-in only).
create table sys.types (system_type_id int, user_type_id int, name nvarchar(128), max_length smallint, precision int, scale int, h2_type varchar(40));
insert into sys.types values
  (56, 56, 'int', 4, 10, 0, 'INTEGER'), (127, 127, 'bigint', 8, 19, 0, 'BIGINT'), (52, 52, 'smallint', 2, 5, 0, 'SMALLINT'),
  (48, 48, 'tinyint', 1, 3, 0, 'TINYINT'), (104, 104, 'bit', 1, 1, 0, 'BOOLEAN'), (106, 106, 'decimal', 17, 38, 38, 'NUMERIC'),
  (62, 62, 'float', 8, 53, 0, 'DOUBLE PRECISION'), (59, 59, 'real', 4, 24, 0, 'REAL'), (40, 40, 'date', 3, 10, 0, 'DATE'),
  (41, 41, 'time', 5, 16, 7, 'TIME'), (42, 42, 'datetime2', 8, 27, 7, 'TIMESTAMP'),
  (43, 43, 'datetimeoffset', 10, 34, 7, 'TIMESTAMP WITH TIME ZONE'), (231, 231, 'nvarchar', 8000, 0, 0, 'CHARACTER VARYING'),
  (239, 239, 'nchar', 8000, 0, 0, 'CHARACTER'), (165, 165, 'varbinary', 8000, 0, 0, 'BINARY VARYING'),
  (36, 36, 'uniqueidentifier', 16, 0, 0, 'UUID');
-- Tables (U), views (V) and procedures (P); H2's own catalog and this one are the shipped objects.
create table sys.objects (object_id int, name nvarchar(128), schema_id int, type nvarchar(2), type_desc nvarchar(60), is_ms_shipped bit, modify_date datetime2);
insert into sys.objects
  select row_number() over (order by o.schema_name, o.name), o.name, s.schema_id, o.type, o.type_desc,
         o.schema_name in ('INFORMATION_SCHEMA', 'sys'), localtimestamp
    from (select table_schema, table_name, case table_type when 'VIEW' then 'V' else 'U' end,
                 case table_type when 'VIEW' then 'VIEW' else 'USER_TABLE' end
            from "INFORMATION_SCHEMA"."TABLES"
          union all
          select routine_schema, routine_name, 'P', 'SQL_STORED_PROCEDURE'
            from "INFORMATION_SCHEMA"."ROUTINES" where routine_type = 'PROCEDURE') o (schema_name, name, type, type_desc)
    join sys.schemas s on s.name = o.schema_name;
create view sys.procedures as select * from sys.objects where type = 'P';
create table sys.columns (object_id int, column_id int, name nvarchar(128), user_type_id int, max_length smallint, precision int, scale int, is_nullable bit);
insert into sys.columns
  select o.object_id, c.ordinal_position, c.column_name, t.user_type_id,
         case t.name when 'nvarchar' then 2 * c.character_maximum_length when 'nchar' then 2 * c.character_maximum_length
                     when 'varbinary' then c.character_maximum_length else t.max_length end,
         case t.name when 'decimal' then c.numeric_precision else t.precision end,
         case t.name when 'decimal' then c.numeric_scale else t.scale end,
         c.is_nullable = 'YES'
    from "INFORMATION_SCHEMA"."COLUMNS" c
    join sys.schemas s on s.name = c.table_schema
    join sys.objects o on o.schema_id = s.schema_id and o.name = c.table_name
    left join sys.types t on t.h2_type = c.data_type;
-- Comments are SQL Server's MS_Description extended properties (minor_id: 0 for the object, else the column).
create table sys.extended_properties (class tinyint, major_id int, minor_id int, name nvarchar(128), value nvarchar(4000));
insert into sys.extended_properties
  select 1, o.object_id, 0, 'MS_Description', t.remarks
    from "INFORMATION_SCHEMA"."TABLES" t join sys.schemas s on s.name = t.table_schema
    join sys.objects o on o.schema_id = s.schema_id and o.name = t.table_name
   where t.remarks is not null
  union all
  select 1, c.object_id, c.column_id, 'MS_Description', ic.remarks
    from "INFORMATION_SCHEMA"."COLUMNS" ic join sys.schemas s on s.name = ic.table_schema
    join sys.objects o on o.schema_id = s.schema_id and o.name = ic.table_name
    join sys.columns c on c.object_id = o.object_id and c.name = ic.column_name
   where ic.remarks is not null;
-- Definitions of views (as H2 keeps them) and procedures (their Java body).
create table sys.sql_modules (object_id int, definition nvarchar(1000000));
insert into sys.sql_modules
  select o.object_id, v.view_definition
    from "INFORMATION_SCHEMA"."VIEWS" v join sys.schemas s on s.name = v.table_schema
    join sys.objects o on o.schema_id = s.schema_id and o.name = v.table_name and o.type = 'V'
  union all
  select o.object_id, r.routine_definition
    from "INFORMATION_SCHEMA"."ROUTINES" r join sys.schemas s on s.name = r.routine_schema
    join sys.objects o on o.schema_id = s.schema_id and o.name = r.routine_name and o.type = 'P';
-- Row counts: one partition per table, index 1 (clustered) when it has a primary key, else 0 (heap).
create table sys.partitions (partition_id bigint, object_id int, index_id int, rows bigint);
insert into sys.partitions
  select o.object_id, o.object_id,
         case when exists (select 1 from "INFORMATION_SCHEMA"."TABLE_CONSTRAINTS" k where k.table_schema = t.table_schema
                             and k.table_name = t.table_name and k.constraint_type = 'PRIMARY KEY') then 1 else 0 end,
         t.row_count_estimate
    from "INFORMATION_SCHEMA"."TABLES" t join sys.schemas s on s.name = t.table_schema
    join sys.objects o on o.schema_id = s.schema_id and o.name = t.table_name and o.type = 'U';
-- A module references each table or view whose schema.name its definition names (quotes and brackets left out).
create view sys.sql_expression_dependencies as
  select m.object_id as referencing_id, o.object_id as referenced_id
    from sys.sql_modules m join sys.objects o on o.type in ('U', 'V') and o.object_id <> m.object_id
    join sys.schemas s on s.schema_id = o.schema_id
   where regexp_like(translate(m.definition, '"[]', ''), '(^|[^a-z0-9_$])' || s.name || '\.' || o.name || '($|[^a-z0-9_$])', 'i');
