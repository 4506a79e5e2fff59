-- Stands in for Sybase IQ's system catalog: sysusers, sysobjects and sysremark, as views computed from MariaDB's
-- information_schema, with the columns SybaseIQCrawler reads. A MariaDB database plays an IQ owner (sysusers.name),
-- which the crawler's metadata lookups take as the catalog, as MariaDB has no schemas. Ids are CRC32 hashes of the
-- names. The stand-in views themselves are owned by dbo (uid 0), as IQ's catalog is, so the crawler leaves them out.
create or replace view sysusers as
  select crc32(schema_name) as uid, schema_name as name from information_schema.schemata
  union all select 0, 'dbo';
-- type: U user table, V view, S system table.
create or replace view sysobjects as
  select crc32(concat(table_schema, '.', table_name)) as id,
         case when table_schema = database() and table_name in ('sysusers', 'sysobjects', 'sysremark') then 0
              else crc32(table_schema) end as uid,
         table_name as name,
         case table_type when 'BASE TABLE' then 'U' when 'VIEW' then 'V' else 'S' end as type
    from information_schema.tables;
-- Comments set by the user (MariaDB gives a view the comment 'VIEW', which is none).
create or replace view sysremark as
  select crc32(concat(table_schema, '.', table_name)) as object_id, table_comment as remarks
    from information_schema.tables
   where table_type <> 'VIEW' and table_comment <> '';
