-- Stands in for Oracle's data dictionary (not on this machine): the DBA_* and ALL_* views that the oracle connector's
-- crawlers read, with the columns they read, computed from PostgreSQL's catalogs. As in Oracle, they belong to SYS
-- (a schema "SYS", which the connector's system-schema filter leaves out) and resolve unqualified through the
-- search path: connect with ?currentSchema="SYS". Owners are schemas; PostgreSQL's own schemas are left out.
-- Column types are given Oracle's names (varchar -> VARCHAR2 with CHAR lengths, numeric -> NUMBER, ...).
-- LAST_DDL_TIME is null: PostgreSQL keeps no DDL time. ALL_* keeps the rows of relations the user has a privilege on.
drop schema if exists "SYS" cascade;
create schema "SYS";

-- Helper: the user relations (tables, partitioned tables, views, materialized views, indexes, sequences).
create view "SYS".pg_relations as
select c.oid, n.nspname::text as owner, c.relname::text as name, c.relkind, c.relispartition
  from pg_catalog.pg_class c
  join pg_catalog.pg_namespace n on n.oid = c.relnamespace
 where n.nspname not like 'pg\_%' and n.nspname <> 'information_schema'
   and c.relkind in ('r', 'p', 'v', 'm', 'i', 'I', 'S');

-- A materialized view is two objects in Oracle: its container TABLE and the MATERIALIZED VIEW.
create view "SYS".dba_objects as
select owner, name as object_name,
       case when relispartition then 'TABLE PARTITION'
            else case relkind when 'v' then 'VIEW' when 'i' then 'INDEX' when 'I' then 'INDEX' when 'S' then 'SEQUENCE'
                              else 'TABLE' end end as object_type,
       null::timestamp as last_ddl_time
  from "SYS".pg_relations
union all
select owner, name, 'MATERIALIZED VIEW', null::timestamp from "SYS".pg_relations where relkind = 'm';

create view "SYS".dba_tables as
select owner, name as table_name from "SYS".pg_relations where relkind in ('r', 'p', 'm') and not relispartition;

create view "SYS".dba_views as
select owner, name as view_name, pg_catalog.pg_get_viewdef(oid) as text from "SYS".pg_relations where relkind = 'v';

create view "SYS".dba_mviews as
select owner, name as mview_name, pg_catalog.pg_get_viewdef(oid) as query from "SYS".pg_relations where relkind = 'm';

create view "SYS".dba_tab_comments as
select owner, name as table_name, case relkind when 'v' then 'VIEW' else 'TABLE' end as table_type,
       pg_catalog.obj_description(oid, 'pg_class') as comments
  from "SYS".pg_relations where relkind in ('r', 'p', 'v', 'm');

create view "SYS".dba_mview_comments as
select owner, name as mview_name, pg_catalog.obj_description(oid, 'pg_class') as comments
  from "SYS".pg_relations where relkind = 'm';

create view "SYS".dba_tab_columns as
select r.owner, r.name as table_name, a.attname::text as column_name,
       case t.typname
         when 'varchar' then 'VARCHAR2' when 'bpchar' then 'CHAR' when 'text' then 'CLOB' when 'bytea' then 'BLOB'
         when 'int2' then 'NUMBER' when 'int4' then 'NUMBER' when 'int8' then 'NUMBER' when 'numeric' then 'NUMBER'
         when 'float4' then 'BINARY_FLOAT' when 'float8' then 'BINARY_DOUBLE' when 'date' then 'DATE'
         when 'timestamp' then format('TIMESTAMP(%s)', information_schema._pg_datetime_precision(t.oid, a.atttypmod))
         when 'timestamptz' then format('TIMESTAMP(%s) WITH TIME ZONE', information_schema._pg_datetime_precision(t.oid, a.atttypmod))
         else upper(pg_catalog.format_type(t.oid, null)) end as data_type,
       coalesce(information_schema._pg_char_octet_length(t.oid, a.atttypmod), case when t.typlen > 0 then t.typlen::int end)
         as data_length,
       case when t.typname = 'numeric' then information_schema._pg_numeric_precision(t.oid, a.atttypmod) end as data_precision,
       case when t.typname in ('int2', 'int4', 'int8', 'numeric') then information_schema._pg_numeric_scale(t.oid, a.atttypmod)
         end as data_scale,
       case when a.attnotnull then 'N' else 'Y' end as nullable,
       a.attnum::int as column_id,
       coalesce(information_schema._pg_char_max_length(t.oid, a.atttypmod), 0) as char_length,
       case when information_schema._pg_char_max_length(t.oid, a.atttypmod) is not null then 'C' end as char_used
  from "SYS".pg_relations r
  join pg_catalog.pg_attribute a on a.attrelid = r.oid and a.attnum > 0 and not a.attisdropped
  join pg_catalog.pg_type t on t.oid = a.atttypid
 where r.relkind in ('r', 'p', 'v', 'm');

create view "SYS".dba_col_comments as
select r.owner, r.name as table_name, a.attname::text as column_name, pg_catalog.col_description(r.oid, a.attnum) as comments
  from "SYS".pg_relations r
  join pg_catalog.pg_attribute a on a.attrelid = r.oid and a.attnum > 0 and not a.attisdropped
 where r.relkind in ('r', 'p', 'v', 'm');

-- A foreign key's R_CONSTRAINT_NAME is the primary or unique key of the referenced table that backs it (same index).
create view "SYS".dba_constraints as
select r.owner, k.conname::text as constraint_name,
       case k.contype when 'p' then 'P' when 'f' then 'R' when 'u' then 'U' else 'C' end as constraint_type,
       r.name as table_name, rr.owner as r_owner, rk.conname::text as r_constraint_name
  from pg_catalog.pg_constraint k
  join "SYS".pg_relations r on r.oid = k.conrelid
  left join "SYS".pg_relations rr on rr.oid = k.confrelid
  left join pg_catalog.pg_constraint rk
         on k.contype = 'f' and rk.conrelid = k.confrelid and rk.conindid = k.conindid and rk.contype in ('p', 'u')
 where k.contype in ('p', 'f', 'u', 'c');

create view "SYS".dba_cons_columns as
select r.owner, k.conname::text as constraint_name, r.name as table_name, a.attname::text as column_name,
       case when k.contype <> 'c' then u.position::int end as position
  from pg_catalog.pg_constraint k
  join "SYS".pg_relations r on r.oid = k.conrelid
 cross join lateral unnest(k.conkey) with ordinality as u(attnum, position)
  join pg_catalog.pg_attribute a on a.attrelid = k.conrelid and a.attnum = u.attnum
 where k.contype in ('p', 'f', 'u', 'c');

-- ALL_*: the same rows, for the relations on which the user holds some privilege.
create function "SYS".accessible(owner text, name text) returns boolean language sql stable
  return pg_catalog.has_table_privilege(format('%I.%I', owner, name), 'SELECT, INSERT, UPDATE, DELETE, REFERENCES');
create view "SYS".all_objects as select * from "SYS".dba_objects where "SYS".accessible(owner, object_name);
create view "SYS".all_tables as select * from "SYS".dba_tables where "SYS".accessible(owner, table_name);
create view "SYS".all_views as select * from "SYS".dba_views where "SYS".accessible(owner, view_name);
create view "SYS".all_mviews as select * from "SYS".dba_mviews where "SYS".accessible(owner, mview_name);
create view "SYS".all_tab_comments as select * from "SYS".dba_tab_comments where "SYS".accessible(owner, table_name);
create view "SYS".all_mview_comments as select * from "SYS".dba_mview_comments where "SYS".accessible(owner, mview_name);
create view "SYS".all_tab_columns as select * from "SYS".dba_tab_columns where "SYS".accessible(owner, table_name);
create view "SYS".all_col_comments as select * from "SYS".dba_col_comments where "SYS".accessible(owner, table_name);
create view "SYS".all_constraints as select * from "SYS".dba_constraints where "SYS".accessible(owner, table_name);
create view "SYS".all_cons_columns as select * from "SYS".dba_cons_columns where "SYS".accessible(owner, table_name);
