-- Stands in for a Snowflake database, on H2 with DATABASE_TO_UPPER=FALSE (URLs in example/snowflake*.properties, which
-- run this script at each connection after setting @account): the connector tests' tables in schema SHOP (in upper
-- case, as Snowflake keeps unquoted names), Snowflake's current_database() and current_account() (aliases of
-- almero.stubs.snowflake.SnowflakeFunctions) and, in a schema information_schema in lower case (H2's own catalog is
-- INFORMATION_SCHEMA, in upper case), the views databases, tables and columns as SnowflakeCrawler reads them, over H2's.
create schema if not exists SHOP;
create table if not exists SHOP.CUSTOMER (
  ID integer primary key,
  NAME varchar(40) not null,
  CREATED timestamp
);
comment on table SHOP.CUSTOMER is 'Customers of the shop';
comment on column SHOP.CUSTOMER.NAME is 'Full name';
create table if not exists SHOP.ORDER_LINE (
  ORDER_NO integer,
  LINE_NO integer,
  CUSTOMER_ID integer not null references SHOP.CUSTOMER (ID),
  AMOUNT numeric(10, 2),
  primary key (ORDER_NO, LINE_NO)
);
create or replace view SHOP.CUSTOMER_TOTAL as
  select c.NAME, sum(l.AMOUNT) as TOTAL from SHOP.CUSTOMER c join SHOP.ORDER_LINE l on l.CUSTOMER_ID = c.ID group by c.NAME;
comment on view SHOP.CUSTOMER_TOTAL is 'Total per customer';
merge into SHOP.CUSTOMER key (ID) values (1, 'Ada', timestamp '2024-01-02 03:04:05'), (2, 'Bob', null), (3, 'Cy', timestamp '2024-05-06 07:08:09');
merge into SHOP.ORDER_LINE key (ORDER_NO, LINE_NO) values (10, 1, 1, 12.50), (10, 2, 1, 3.25), (11, 1, 2, 99.99);

create alias if not exists current_database for 'almero.stubs.snowflake.SnowflakeFunctions.currentDatabase';
create alias if not exists current_account for 'almero.stubs.snowflake.SnowflakeFunctions.currentAccount';

create schema if not exists information_schema;
create or replace view information_schema.databases as
  select CATALOG_NAME as database_name, 'NO' as is_transient from INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME;
-- This schema stands for Snowflake's INFORMATION_SCHEMA, listed under that name.
create or replace view information_schema.tables as
  select TABLE_CATALOG as table_catalog, case TABLE_SCHEMA when 'information_schema' then 'INFORMATION_SCHEMA' else TABLE_SCHEMA end as table_schema,
         TABLE_NAME as table_name, TABLE_TYPE as table_type, REMARKS as comment
    from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA <> 'INFORMATION_SCHEMA';
-- Snowflake's type names: integers are NUMBER(38,0), character types TEXT, timestamps TIMESTAMP_NTZ / _TZ.
create or replace view information_schema.columns as
  select TABLE_CATALOG as table_catalog, case TABLE_SCHEMA when 'information_schema' then 'INFORMATION_SCHEMA' else TABLE_SCHEMA end as table_schema,
         TABLE_NAME as table_name, COLUMN_NAME as column_name, ORDINAL_POSITION as ordinal_position,
         case when DATA_TYPE in ('CHARACTER VARYING', 'CHARACTER', 'CHARACTER LARGE OBJECT') then 'TEXT'
              when DATA_TYPE in ('TINYINT', 'SMALLINT', 'INTEGER', 'BIGINT', 'NUMERIC', 'DECIMAL') then 'NUMBER'
              when DATA_TYPE in ('REAL', 'DOUBLE PRECISION') then 'FLOAT'
              when DATA_TYPE = 'TIMESTAMP' then 'TIMESTAMP_NTZ'
              when DATA_TYPE = 'TIMESTAMP WITH TIME ZONE' then 'TIMESTAMP_TZ'
              when DATA_TYPE in ('BINARY', 'BINARY VARYING', 'BINARY LARGE OBJECT') then 'BINARY'
              when DATA_TYPE = 'JSON' then 'VARIANT'
              else DATA_TYPE end as data_type,
         CHARACTER_MAXIMUM_LENGTH as character_maximum_length,
         case when DATA_TYPE in ('NUMERIC', 'DECIMAL') then NUMERIC_PRECISION
              when DATA_TYPE in ('TINYINT', 'SMALLINT', 'INTEGER', 'BIGINT') then 38 end as numeric_precision,
         case when DATA_TYPE in ('NUMERIC', 'DECIMAL') then NUMERIC_SCALE
              when DATA_TYPE in ('TINYINT', 'SMALLINT', 'INTEGER', 'BIGINT') then 0 end as numeric_scale,
         IS_NULLABLE as is_nullable, REMARKS as comment
    from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA <> 'INFORMATION_SCHEMA';
