/*
 * Builds one shared filter that rejects schemas by name, read under JdbcFilters.schemaKey, using a
 * fixed set of names plus a rule for the APEX_ prefix.
 */
package almero.connector.jdbc.oracle

import almero.connector.filter.Filter
import almero.connector.filter.Filter.{Starts, in, not, or}
import almero.connector.jdbc.JdbcFilters

object OracleFilter {

  val excludeSystemSchemaFilter: Filter =
    // The set test and the prefix test are joined by or and then negated, so a schema passes only
    // when it matches neither. For example, APEX_050000 is caught by the Starts rule, while plain
    // APEX needs its own set entry because it lacks the underscore.
    not(
      or(
        in(
          JdbcFilters.schemaKey,
          Set(
            "ANONYMOUS",
            "APEX",
            "APPQOSSYS",
            "AUDSYS",
            "CTXSYS",
            "DBSFWUSER",
            "DBSNMP",
            "DMSYS",
            "DVSYS",
            "EXFSYS",
            "FLOWS_FILES",
            "GGSYS",
            "GSMADMIN_INTERNAL",
            "GSMCATUSER",
            "GSMUSER",
            "HR",
            "LBACSYS",
            "MDDATA",
            "MDSYS",
            "OJVMSYS",
            "OLAPSYS",
            "ORACLE_OCM",
            "ORATAB",
            "ORDDATA",
            "ORDPLUGINS",
            "ORDSYS",
            "OUTLN",
            "REMOTE_SCHEDULER_AGENT",
            "SI_INFORMTN_SCHEMA",
            "SPATIAL_CSW_ADMIN_USR",
            "SPATIAL_WFS_ADMIN_USR",
            "SYS",
            "SYS$UMF",
            "SYSBACKUP",
            "SYSDG",
            "SYSKM",
            "SYSMAN",
            "SYSRAC",
            "SYSTEM",
            "WK_TEST",
            "WKPROXY",
            "WMSYS",
            "XDB",
            "XS$NULL"
          )
        ),
        Starts(JdbcFilters.schemaKey, "APEX_")
      )
    )

}
