/*
 * Reads table, column, primary-key and foreign-key metadata for the connection's current Netezza
 * database by querying the system catalog over JDBC. Each list method turns config.inventoryFilter
 * into a SQL fragment and bound values through tableCriteriaConfig, splices the fragment into a
 * query limited to CURRENT_DBID(), and maps every row to a TableDetail. That TableDetail carries
 * the table type and object class in extra, so the same filter can be applied again in memory
 * after the query. The column and key methods order their rows by table and then group them per
 * table. The key methods also log the grants needed when the catalog read fails for lack of
 * permission, and lineage is not queried at all.
 */
package almero.connector.jdbc.netezza

import java.sql.{Connection, SQLSyntaxErrorException}

import org.slf4j.LoggerFactory
import almero.connector.filter.FilterValue
import almero.connector.jdbc.JdbcCommonMetadata.defaultValueMd
import almero.connector.jdbc.client.AutoCloseableIterator
import almero.connector.jdbc.{ForeignKeyColumn, JdbcBatchCrawler, JdbcCriteriaConfig, JdbcFilters, LineageInfo, PrimaryKeyColumn, TableDetail, TableInfo, TableRef}
import almero.connector.property.StandardTechnicalMetadata._
import almero.connector.source.{PropertyValues, SourceDescription, SourceField, SourceItemName, SourceStringPropertyValue}

import scala.util.{Success, Try}

/**
 * Holds no mutable state; every method works on the Connection passed in by the caller and leaves
 * opening and closing it to that caller.
 */
class NetezzaBatchCrawler(config: NetezzaConnectorConfig) extends JdbcBatchCrawler {

  private val logger = LoggerFactory.getLogger(classOf[NetezzaBatchCrawler])

  // Maps filter keys to the catalog columns used in the queries below
  private val tableCriteriaConfig =
    // Both the generic schema and table keys and the Netezza type and class keys become SQL
    // conditions, so those filters are first applied in the database and later checked again in
    // memory.
    JdbcCriteriaConfig(
      Map(
        JdbcFilters.schemaKey -> "s.OBJNAME",
        JdbcFilters.tableKey -> "r.OBJNAME",
        NetezzaFilters.typeKey -> "t.CLASSNAME",
        NetezzaFilters.classKey -> "r.OBJCLASS"
      )
    )

  /**
   * Only the connection's current catalog is returned, which matches the CURRENT_DBID()
   * restriction in every query below; a SQLException from getCatalog becomes a Failure through
   * Try.
   */
  override def databaseList(connection: Connection): Try[Seq[String]] =
    Try(Vector(connection.getCatalog))

  /**
   * Returns one TableDetail per catalog object that passes the filter, and does not group the
   * rows.
   */
  override def tableList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[TableInfo]]] = {
    logger.info("{}_batch_table_list connection='{}' filter='{}'", rdbmsName, config.connectionCode, config.inventoryFilter)

    // The fragment is spliced directly after the existing where condition, which is why the "and"
    // connector is supplied.
    val criteria = JdbcFilters.criteria(config.inventoryFilter, tableCriteriaConfig, Some("and"))

    // The user join is an inner join, so an object whose OBJOWNER has no user row is left out. The
    // description join is a left join, so an object without a description still appears, with
    // DESCRIPTION set to null.
    val query =
      s"""   select s.OBJNAME as SCHEMA_NAME,
         |          r.OBJNAME as TABLE_NAME,
         |          r.OBJCLASS as OBJECT_CLASS,
         |          t.CLASSNAME as TABLE_TYPE,
         |          r.OBJMODIFIED as ALTER_TIME, 
         |          d.DESCRIPTION,
         |          u.USENAME as OWNER
         |     from DEFINITION_SCHEMA._T_OBJECT r
         |     join DEFINITION_SCHEMA._T_OBJECT s
         |           on s.OBJID = r.OBJSCHEMAOID
         |          and s.OBJCLASS = 4941
         |     join DEFINITION_SCHEMA._T_OBJECT_CLASSES t
         |           on t.OBJCLASS = r.OBJCLASS
         |     join _T_USER u
         |           on u.USESYSID = r.OBJOWNER
         |left join _T_DESCRIPTION d
         |           on d.OBJOID = r.OBJID
         |    where r.OBJDB = CURRENT_DBID()
         |      ${criteria.sql}
         |""".stripMargin

    logger.debug("{}_batch_table_list_query connection='{}' query='{}'", rdbmsName, config.connectionCode, query)

    // The statement callback binds the criteria values in the same order as the placeholders the
    // fragment added to the query text.
    connection.prepareQuery(query)(statement => {
      JdbcFilters.setCriteriaValues(statement, criteria)
    }).iterator { rs =>
      // When TABLE_TYPE or OBJECT_CLASS is null, the extra entry is FilterValue.unset rather than
      // missing, so the in-memory filter always finds both keys.
      TableDetail(
        TableRef(
          account = None,
          catalog = catalog,
          schema = rs.getString("SCHEMA_NAME"),
          table = rs.getString("TABLE_NAME"),
        ),
        extra = Map(
          NetezzaFilters.typeKey -> rs.getStringOption("TABLE_TYPE").map(FilterValue.text).getOrElse(FilterValue.unset),
          NetezzaFilters.classKey -> rs.getStringOption("OBJECT_CLASS").map(FilterValue.text).getOrElse(FilterValue.unset),
        ),
        detail = TableInfo(
          tableType = rs.getStringOption("TABLE_TYPE"),
          description = rs.getStringOption("DESCRIPTION"),
          alterTimestamp = rs.getInstantOption("ALTER_TIME"),
          sourceProperties = PropertyValues(
            owner.id -> SourceStringPropertyValue(rs.getString("OWNER")),
          )
        )
      )
    }.map(_.filter(detail => JdbcFilters.tableDetailFilter(config.inventoryFilter)(detail)))
  }

  /**
   * Produces one TableDetail per table that holds that table's columns, built from one row per
   * column.
   */
  override def fieldList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[Seq[SourceField]]]] = {
    import almero.connector.jdbc.IteratorOperations._
    logger.info("{}_batch_field_list connection='{}' filter='{}'", rdbmsName, config.connectionCode, config.inventoryFilter)

    val criteria = JdbcFilters.criteria(config.inventoryFilter, tableCriteriaConfig, Some("and"))

    // The excluded ATTNAME values are left out of the column list by name, and this applies to
    // every table. The defaults and descriptions are left joins, so a column without either still
    // appears. The ordering keeps each table's rows next to each other and in ATTNUM order before
    // groupByTable collects them.
    val query =
      s"""  select s.OBJNAME                            as SCHEMA_NAME,
        |          r.OBJNAME                            as TABLE_NAME,
        |          r.OBJCLASS                           as OBJECT_CLASS,
        |          t.CLASSNAME                          as TABLE_TYPE,
        |          a.ATTNAME                            as COLUMN_NAME,
        |          a.ATTNUM                             as COLUMN_NUM,
        |          format_type(a.ATTTYPID, a.ATTTYPMOD) as COL_TYPE,
        |          at.TYPNAME                           as COL_RAW_TYPE,
        |          a.ATTNOTNULL                         as COL_NOT_NULL,
        |          d.DESCRIPTION,
        |          ad.ADSRC                             as COL_DEFAULT
        |     from _T_OBJECT r
        |     join _T_OBJECT s
        |           on s.OBJDB = r.OBJDB
        |          and s.OBJID = r.OBJSCHEMAOID
        |          and s.OBJCLASS = 4941
        |     join DEFINITION_SCHEMA._T_OBJECT_CLASSES t
        |           on t.OBJCLASS = r.OBJCLASS
        |     join _T_ATTRIBUTE a
        |           on a.ATTRELID = r.OBJBASEOID
        |     join _T_TYPE at
        |           on at.OID = a.ATTTYPID
        |left join _T_ATTRDEF ad
        |           on ad.ADRELID = a.ATTRELID
        |          and ad.ADNUM = a.ATTNUM
        |left join _T_DESCRIPTION d
        |           on d.OBJOID = a.OID
        |    where r.OBJDB = CURRENT_DBID()
        |      and a.ATTNAME not in (
        |               'CREATEXID',
        |               'DATASLICEID',
        |               'DELETEXID',
        |               'ROWID',
        |               '_EXTENTID',
        |               '_PAGEID'
        |          )
        |      ${criteria.sql}
        | order by SCHEMA_NAME,
        |          TABLE_NAME,
        |          COLUMN_NUM
        |""".stripMargin
    logger.debug("{}_batch_field_list_query connection='{}' query='{}'", rdbmsName, config.connectionCode, query)

    // The filter and groupByTable run inside Try.map, so they are applied only when preparing and
    // running the query succeeded.
    connection
      .prepareQuery(query)(
        stmt => JdbcFilters.setCriteriaValues(stmt, criteria)
      )
      .iterator { rs =>
        // nullable treats a missing COL_NOT_NULL the same as "f". For example, "t" gives nullable
        // = false, while "f" or null give true. dataType comes from the bare type name, and
        // nativeType keeps the format_type text, which includes the type modifier.
        TableDetail(
          TableRef(
            account = None,
            catalog = catalog,
            schema = rs.getString("SCHEMA_NAME"),
            table = rs.getString("TABLE_NAME")
          ),
          extra = Map(
            NetezzaFilters.typeKey -> rs.getStringOption("TABLE_TYPE").map(FilterValue.text).getOrElse(FilterValue.unset),
            NetezzaFilters.classKey -> rs.getStringOption("OBJECT_CLASS").map(FilterValue.text).getOrElse(FilterValue.unset),
          ),
          detail = SourceField.useNameAsKey(
            name = SourceItemName(rs.getString("COLUMN_NAME")),
            dataType = NetezzaTypeMapper.dataType(rs.getString("COL_RAW_TYPE")),
            nativeType = rs.getString("COL_TYPE"),
            position = rs.getInt("COLUMN_NUM"),
            nullable = rs.getStringOption("COL_NOT_NULL").getOrElse("f") == "f",
            description = SourceDescription.from(rs.getStringOption("DESCRIPTION")),
            properties = rs.getStringOption("COL_DEFAULT") match {
              // ADSRC from the left-joined default row becomes a default-value property keyed by
              // defaultValueMd.id.
              case Some (defaultValue) =>
                PropertyValues(defaultValueMd.id -> SourceStringPropertyValue(defaultValue))
              // A column with no default row gets an empty property set instead of a property with
              // a null value.
              case None => PropertyValues.empty
            }
          )
        )
      }
      .map(_.filter(detail => JdbcFilters.tableDetailFilter(config.inventoryFilter)(detail)).groupByTable())
  }

  /**
   * Groups the columns of each table's primary key, keeping them in key order.
   */
  override def primaryKeyList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[Seq[PrimaryKeyColumn]]]] = {
    import almero.connector.jdbc.IteratorOperations._
    import almero.connector.libs.scala.Extensions._
    logger.info("{}_batch_primary_key_list connection='{}' filter='{}'", rdbmsName, config.connectionCode, config.inventoryFilter)

    val criteria = JdbcFilters.criteria(config.inventoryFilter, tableCriteriaConfig, Some("and"))
    // Only CONTYPE 'p' constraints are read. Ordering by CONSEQ puts a composite key's columns in
    // their declared order, and that same CONSEQ is stored as the column's idx.
    val query =
      s"""select s.OBJNAME    as SCHEMA_NAME,
                |          r.OBJNAME    as TABLE_NAME,
                |          r.OBJCLASS   as OBJECT_CLASS,
                |          t.CLASSNAME  as TABLE_TYPE,
                |          a.ATTNAME    as COLUMN_NAME,
                |          pk.CONSEQ    as COLUMN_INDEX
                |     from _T_OBJECT r
                |     join _T_OBJECT s
                |           on s.OBJDB = r.OBJDB
                |          and s.OBJID = r.OBJSCHEMAOID 
                |          and s.OBJCLASS = 4941
                |     join DEFINITION_SCHEMA._T_OBJECT_CLASSES t
                |           on t.OBJCLASS = r.OBJCLASS
                |     join _T_CONSTRAINT c
                |           on c.CONRELID = r.OBJBASEOID
                |     join _T_CONST_RELATTR pk
                |           on pk.CONID = c.OID      
                |     join _T_ATTRIBUTE a
                |           on a.ATTRELID = r.OBJID
                |          and a.ATTNUM = pk.CONATTRNUM 
                |    where r.OBJDB = CURRENT_DBID()
                |      and c.CONTYPE = 'p'
                |      ${criteria.sql}
                | order by SCHEMA_NAME,
                |          TABLE_NAME,
                |          pk.CONSEQ
                |""".stripMargin
    logger.debug("{}_batch_primary_key_list_query connection='{}' query='{}'", rdbmsName, config.connectionCode, query)

    // The filtered and grouped Try is kept in a value so that mapFailure can add logging to the
    // failure path.
    val iterator = connection.prepareQuery(query)(
      stmt => JdbcFilters.setCriteriaValues(stmt, criteria)
    ).iterator { rs =>
      TableDetail(
        TableRef(
          account = None,
          catalog = catalog,
          schema = rs.getString("SCHEMA_NAME"),
          table = rs.getString("TABLE_NAME")
        ),
        detail = PrimaryKeyColumn(
          field = rs.getString("COLUMN_NAME"),
          idx = rs.getInt("COLUMN_INDEX")
        ),
        extra = Map(
          NetezzaFilters.typeKey -> rs.getStringOption("TABLE_TYPE").map(FilterValue.text).getOrElse(FilterValue.unset),
          NetezzaFilters.classKey -> rs.getStringOption("OBJECT_CLASS").map(FilterValue.text).getOrElse(FilterValue.unset),
        )
      )
    }.map(_.filter(detail => JdbcFilters.tableDetailFilter(config.inventoryFilter)(detail)).groupByTable())
    // Both cases log and then return the same exception, so the resulting Failure is unchanged and
    // only the log output differs.
    iterator.mapFailure {
      // A syntax error whose code equals NetezzaExceptionHandler.error_29 is reported as missing
      // catalog privileges, and the log lists the grants to issue for config.grantExampleUsername.
      case e: SQLSyntaxErrorException if e.getErrorCode == NetezzaExceptionHandler.error_29 =>
        logger.error(
          s"""${rdbmsName}_batch_primary_key_list_missing_permissions
                          |Not enough permission to infer Netezza table Primary Keys
                          |Permissions needed:
                          |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONSTRAINT TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON DEFINITION_SCHEMA._T_ATTRIBUTE TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONST_RELATTR TO ${config.grantExampleUsername};
                          |""".stripMargin)
        e
      // Any other exception is logged as a general failure, together with the Connection object
      // itself.
      case e: Exception =>
        logger.error(
          "{}_batch_primary_key_list_failure connection='{}'",
          rdbmsName,
          connection,
          e
        )
        e
    }
  }

  /**
   * Groups foreign-key column pairs per table; each pair links a local column to the column it
   * references.
   */
  override def foreignKeyColumnList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[Seq[ForeignKeyColumn]]]] = {
    import almero.connector.jdbc.IteratorOperations._
    import almero.connector.libs.scala.Extensions._
    logger.info("{}_batch_foreign_key_column_list connection='{}' filter='{}'", rdbmsName, config.connectionCode, config.inventoryFilter)

    val criteria = JdbcFilters.criteria(config.inventoryFilter, tableCriteriaConfig, Some("and"))

    // The co join supplies the constraint name. The fb and f joins resolve the referenced relation
    // through OBJVISIBLEOID, and fs gives that relation's schema. Matching fk.CONSEQ to k.CONSEQ
    // pairs local and referenced columns by position. For example, a key on (a, b) referencing (x,
    // y) yields a with x at CONSEQ 1 and b with y at CONSEQ 2. Ordering by constraint name and
    // then IDX keeps each constraint's columns together and in that order.
    val query =
      s"""  select s.OBJNAME    as SCHEMA_NAME,
                  |          r.OBJNAME    as TABLE_NAME,
                  |          r.OBJCLASS   as OBJECT_CLASS,
                  |          t.CLASSNAME  as TABLE_TYPE,
                  |          co.OBJNAME   as CONSTRAINT_NAME,
                  |          a.ATTNAME    as COLUMN_NAME,
                  |          k.CONSEQ     as IDX,
                  |          fs.OBJNAME   as F_SCHEMA,
                  |          f.OBJNAME    as F_TABLE_NAME,
                  |          fa.ATTNAME   as F_COLUMN_NAME
                  |     from _T_OBJECT r
                  |     join _T_OBJECT s
                  |           on s.OBJDB = r.OBJDB
                  |          and s.OBJID = r.OBJSCHEMAOID
                  |          and s.OBJCLASS = 4941
                  |     join _T_OBJECT_CLASSES t
                  |           on t.OBJCLASS = r.OBJCLASS
                  |     join _T_CONSTRAINT c
                  |           on c.CONRELID = r.OBJBASEOID
                  |     join _T_OBJECT co
                  |           on co.OBJID = c.OID
                  |          and co.OBJCLASS = 4912
                  |     join _T_CONST_RELATTR k
                  |           on k.CONID = c.OID
                  |     join _T_ATTRIBUTE a
                  |           on a.ATTRELID = r.OBJID
                  |          and a.ATTNUM = k.CONATTRNUM
                  |     join _T_OBJECT fb
                  |           on fb.OBJID = c.CONFRELID
                  |     join _T_OBJECT f
                  |           on f.OBJID = fb.OBJVISIBLEOID
                  |     join _T_OBJECT fs
                  |           on fs.OBJDB = f.OBJDB
                  |          and fs.OBJID = f.OBJSCHEMAOID
                  |          and fs.OBJCLASS = 4941
                  |     join _T_CONST_REFATTR fk
                  |           on fk.CONID = c.OID
                  |          and fk.CONSEQ = k.CONSEQ
                  |     join _T_ATTRIBUTE fa
                  |           on fa.ATTRELID = f.OBJID
                  |          and fa.ATTNUM = fk.CONATTRNUM
                  |    where r.OBJDB = CURRENT_DBID()
                  |      and c.CONTYPE = 'f'
                  |      ${criteria.sql}
                  | order by SCHEMA_NAME,
                  |          TABLE_NAME,
                  |          CONSTRAINT_NAME,
                  |          IDX
                  |""".stripMargin
    logger.debug("{}_batch_foreign_key_column_list_query connection='{}' query='{}'", rdbmsName, config.connectionCode, query)

    connection
      .prepareQuery(query)(
        stmt => JdbcFilters.setCriteriaValues(stmt, criteria)
      )
      .iterator { rs =>
        // The target TableRef is built without a catalog, while the source side uses the catalog
        // argument.
        TableDetail(
          TableRef(
            account = None,
            catalog = catalog,
            schema = rs.getString("SCHEMA_NAME"),
            table = rs.getString("TABLE_NAME")
          ),
          extra = Map(
            NetezzaFilters.typeKey -> rs.getStringOption("TABLE_TYPE").map(FilterValue.text).getOrElse(FilterValue.unset),
            NetezzaFilters.classKey -> rs.getStringOption("OBJECT_CLASS").map(FilterValue.text).getOrElse(FilterValue.unset),
          ),
          detail = ForeignKeyColumn(
            targetTable = TableRef(
              account = None,
              catalog = None,
              schema = rs.getString("F_SCHEMA"),
              table = rs.getString("F_TABLE_NAME"),
            ),
            sourceField = rs.getString("COLUMN_NAME"),
            targetField = rs.getString("F_COLUMN_NAME"),
            idx = rs.getInt("IDX"),
            name = rs.getStringOption("CONSTRAINT_NAME")
          )
        )
      }
      .map(_.filter(detail => JdbcFilters.tableDetailFilter(config.inventoryFilter)(detail)).groupByTable())
      .mapFailure {
        // This grant list is the primary-key list plus _T_CONST_REFATTR, the table that supplies
        // the referenced columns.
        case e: SQLSyntaxErrorException if e.getErrorCode == NetezzaExceptionHandler.error_29 =>
          logger.error(
            s"""${rdbmsName}_batch_foreign_key_column_list_missing_permissions
                          |Not enough permission to infer Netezza Table Foreign Keys
                          |Permissions needed:
                          |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONSTRAINT TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON DEFINITION_SCHEMA._T_ATTRIBUTE TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONST_RELATTR TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONST_REFATTR TO ${config.grantExampleUsername};
                          |""".stripMargin)
          e
        // Other exceptions are logged and passed on as they are, so the caller still receives the
        // Failure.
        case e: Exception =>
          logger.error(
            "{}_batch_foreign_key_column_list_failure connection='{}'",
            rdbmsName,
            connection,
            e
          )
          e
      }
  }

  /**
   * Returns an empty iterator wrapped in Success without touching the connection, so lineage never
   * fails and always yields no rows.
   */
  override def lineageList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[Seq[LineageInfo]]]] =
    Success(AutoCloseableIterator.empty)
}
