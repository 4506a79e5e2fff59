-- Stands in for Netezza's catalog (not available here): the DEFINITION_SCHEMA tables and CURRENT_DBID() that the
-- netezza connector's SQL reads, as views computed from PostgreSQL's pg_catalog of the current database. Object ids are
-- PostgreSQL oids; a column's id (which Netezza keeps in _T_ATTRIBUTE.OID) is its table's oid * 2^32 + its number, so
-- it never meets a real oid. The connection must find the unqualified names (currentSchema=public,definition_schema)
-- and let Netezza's untyped string parameters compare with numbers (stringtype=unspecified).
drop schema if exists definition_schema cascade;
create schema definition_schema;

create or replace function definition_schema.current_dbid() returns bigint language sql stable
  as $$ select oid::bigint from pg_database where datname = current_database() $$;

-- Object class codes: 4905 table, 4961 external table (foreign table here), 4906 view, 4908 materialized view,
-- 4909 sequence, 4912 constraint, 4941 schema.
create or replace view definition_schema._t_object_classes (objclass, classname) as
  values (4905, 'TABLE'), (4961, 'EXTERNAL TABLE'), (4906, 'VIEW'), (4908, 'MATERIALIZED VIEW'), (4909, 'SEQUENCE'),
         (4912, 'CONSTRAINT'), (4941, 'SCHEMA');

-- Objects of the user's schemas (not PostgreSQL's own, nor this stand-in). OBJMODIFIED is null: PostgreSQL keeps no
-- modification time.
create or replace view definition_schema._t_object as
  with schemas as (select * from pg_namespace where nspname !~ '^pg_' and nspname not in ('information_schema', 'definition_schema'))
  select n.oid::bigint as objid, n.nspname::text as objname, 4941 as objclass, null::bigint as objschemaoid,
         definition_schema.current_dbid() as objdb, n.nspowner::bigint as objowner, null::timestamp as objmodified,
         n.oid::bigint as objbaseoid, n.oid::bigint as objvisibleoid
    from schemas n
  union all
  select c.oid::bigint, c.relname::text, case c.relkind when 'r' then 4905 when 'p' then 4905 when 'f' then 4961 when 'v' then 4906
                                          when 'm' then 4908 else 4909 end,
         c.relnamespace::bigint, definition_schema.current_dbid(), c.relowner::bigint, null, c.oid::bigint, c.oid::bigint
    from pg_class c join schemas n on n.oid = c.relnamespace
   where c.relkind in ('r', 'p', 'f', 'v', 'm', 'S')
  union all
  select k.oid::bigint, k.conname::text, 4912, k.connamespace::bigint, definition_schema.current_dbid(), c.relowner::bigint,
         null, k.oid::bigint, k.oid::bigint
    from pg_constraint k join pg_class c on c.oid = k.conrelid join schemas n on n.oid = k.connamespace;

create or replace view definition_schema._t_user as
  select oid::bigint as usesysid, rolname::text as usename from pg_roles;

create or replace view definition_schema._t_description as
  select case when objsubid = 0 then objoid::bigint else objoid::bigint * 4294967296 + objsubid end as objoid, description
    from pg_description
   where classoid in ('pg_class'::regclass, 'pg_namespace'::regclass, 'pg_constraint'::regclass);

create or replace view definition_schema._t_attribute as
  select attrelid::bigint * 4294967296 + attnum as oid, attrelid::bigint as attrelid, attnum, attname::text as attname,
         atttypid, atttypmod, attnotnull
    from pg_attribute
   where attnum > 0 and not attisdropped;

create or replace view definition_schema._t_type as
  select oid, typname::text as typname from pg_type;

create or replace view definition_schema._t_attrdef as
  select adrelid::bigint as adrelid, adnum, pg_get_expr(adbin, adrelid) as adsrc from pg_attrdef;

create or replace view definition_schema._t_constraint as
  select oid::bigint as oid, conrelid::bigint as conrelid, confrelid::bigint as confrelid, contype::text as contype
    from pg_constraint where contype in ('p', 'f', 'u');

create or replace view definition_schema._t_const_relattr as
  select k.oid::bigint as conid, a.conseq::int as conseq, a.conattrnum
    from pg_constraint k cross join unnest(k.conkey) with ordinality as a (conattrnum, conseq);

create or replace view definition_schema._t_const_refattr as
  select k.oid::bigint as conid, a.conseq::int as conseq, a.conattrnum
    from pg_constraint k cross join unnest(k.confkey) with ordinality as a (conattrnum, conseq)
   where k.contype = 'f';
