-- Stands in for Redshift's system view SVV_TABLES on PostgreSQL (RedshiftCrawler's inventory reads its table_schema
-- and table_name, unqualified), computed from information_schema.tables. It lives in public, so that the
-- unqualified name resolves on the default search path ("$user", public) of the user almero.
create or replace view public.svv_tables as
  select table_schema::text as table_schema, table_name::text as table_name from information_schema.tables;
