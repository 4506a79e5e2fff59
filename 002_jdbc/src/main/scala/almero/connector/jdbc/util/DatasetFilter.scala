/*
 * Builds parameterised SQL predicates on one column from name filters. Each NameFilter becomes
 * "column operator ?" with one bind value. Includes are OR-ed, excludes are OR-ed and then
 * negated, and the two results are AND-ed. Values stay in the same order as their placeholders, so
 * setValues can bind them by position.
 */
package almero.connector.jdbc.util

import almero.connector.libs.scala.Done

import java.sql.PreparedStatement

final case class DatasetFilter(
    sqlFragment: String,
    filterValues: Seq[String]
) {

  /**
   * Binds values to consecutive parameters starting at from; for example, from=1 with two values
   * sets parameters 1 and 2.
   */
  def setValues(stmt: PreparedStatement, from: Int): Done = {
    filterValues.zipWithIndex.foreach {
      case (value, idx) => stmt.setString(idx + from, value)
    }
    Done
  }

  def not(): DatasetFilter = DatasetFilter(
    sqlFragment = s"NOT($sqlFragment)",
    filterValues = filterValues
  )
}

object DatasetFilter {

  def of(columnName: String, includes: Seq[NameFilter], excludes: Seq[NameFilter]): Option[DatasetFilter] = {
    val includesFilter: Option[DatasetFilter] = any(includes.map(ofNameFilter(columnName)))
    val excludesFilter: Option[DatasetFilter] = any(excludes.map(ofNameFilter(columnName))).map(_.not())

    all((includesFilter :: excludesFilter :: Nil).flatten)
  }

  def of(columnName: String, includes: Seq[NameFilter]): Option[DatasetFilter] =
    any(includes.map(ofNameFilter(columnName)))

  def ofNameFilter(columnName: String)(nameFilter: NameFilter): DatasetFilter =
    DatasetFilter(
      sqlFragment = s"$columnName ${nameFilter.operator} ?",
      filterValues = List(nameFilter.value)
    )

  def any(filters: Seq[DatasetFilter]): Option[DatasetFilter] = combine(filters, "or")

  def all(filters: Seq[DatasetFilter]): Option[DatasetFilter] = combine(filters, "and")

  /**
   * Each fragment is wrapped in parentheses before joining, so a and b with "or" give "(a) or
   * (b)". An empty input gives None, and of then drops that side.
   */
  private def combine(filters: Seq[DatasetFilter], operator: String): Option[DatasetFilter] =
    if (filters.isEmpty) {
      None
    } else {
      Some(
        DatasetFilter(
          filters.map(f => s"(${f.sqlFragment})").mkString(s" $operator "),
          filters.flatMap(_.filterValues)
        )
      )
    }

}
