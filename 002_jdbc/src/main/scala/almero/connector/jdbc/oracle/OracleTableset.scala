package almero.connector.jdbc.oracle

import scala.util.{Failure, Success, Try}

/** Oracle provide table/view definitions in tables named `[DBA|ALL|USER]_<type>`,
  * depending on the access rights of the account. This trait acts as a proxy to
  * build the tables and view names depending on the selected prefix.
  */
sealed trait OracleTableset {
  /** `"DBA"` or `"ALL"`. */
  def prefix: String

  /** Table or view used to test if the logged account has access rights. */
  def objects: String = s"${prefix}_OBJECTS"

  /** Table used to build the list of table entities and their details. */
  def tables: String = s"${prefix}_TABLES"

  /** Table or view used to build the list of view entities and their details. */
  def views: String = s"${prefix}_VIEWS"

  /** Table or view used to build the list of materialized view entities and their details. */
  def mviews: String = s"${prefix}_MVIEWS"

  /** Table or view used to fetch column descriptions. */
  def tabColumns: String = s"${prefix}_TAB_COLUMNS"

  /** Table or view used to fetch table description. */
  def tabComments: String = s"${prefix}_TAB_COMMENTS"

  /** Table or view used to fetch materialized view description. */
  def mviewComments: String = s"${prefix}_MVIEW_COMMENTS"

  /** Table or view used to fetch column descriptions of views and materialized views. */
  def colComments: String = s"${prefix}_COL_COMMENTS"

  /** Table or view used to list the constraints attached to tables. */
  def constraints: String = s"${prefix}_CONSTRAINTS"

  /** Table or view used to list the columns listed into a constraint. */
  def consColumns: String = s"${prefix}_CONS_COLUMNS"

  /** Table or view used to list the dependencies between entities (views, triggers, synonyms, ...). */
  def dependencies: String = s"${prefix}_DEPENDENCIES"
}

/**
 * The trait is sealed, so DBA and ALL are the only tablesets.
 */
object OracleTableset {
  /** The most exhaustive of tablesets, which requires more grants on the account. */
  case object DBA extends OracleTableset { override val prefix: String = "DBA" }

  /** A medium exhaustive tableset, which misses some metadata compared to `DBA_*`.
    * It can access foreign table metadata, provided the user has been granted sufficient
    * access rights.
    */
  case object ALL extends OracleTableset { override val prefix: String = "ALL" }

  /**
   * The default is the set that needs the most grants, so low-privilege accounts must select ALL.
   */
  def default: OracleTableset = DBA

  /**
   * Case-insensitive: "all" gives ALL. Unknown names return a Failure, but a null s throws before
   * any Try is built.
   */
  def parse(s: String): Try[OracleTableset] = (s.toUpperCase) match {
    // ALL.prefix is a stable identifier, so this compares against "ALL" rather than binding a new
    // variable.
    case ALL.prefix     => Success(ALL)
    case DBA.prefix     => Success(DBA)
    case _              => Failure(new IllegalArgumentException("Unknown oracle tableset: " + s))
  }
}
