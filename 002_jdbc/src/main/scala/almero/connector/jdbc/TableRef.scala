package almero.connector.jdbc

import almero.connector.jdbc.util.ConnectorMode
import almero.connector.source.ZeePath

import scala.util.{Failure, Success, Try}

/**
 * This case class represents a table or a view in a SQL database.
 *
 * The account and the catalog are optional.
 *
 * @param account the reference to the account
 * @param catalog the reference to the catalog
 * @param schema the reference to the schema
 * @param table the table or view name
 */
final case class TableRef(
    account: Option[String],
    catalog: Option[String],
    schema: String,
    table: String
) {

  override def toString: String = display

  /** Returns a string with dots delimiters and no quotation. */
  def display: String =
    Vector(account, catalog, Some(schema), Some(table)).flatten.mkString(".")

  /**
   * Display a query name, using the provided quote rule.
   *
   * The account and the catalog are not displayed.
   */
  def queryName(implicit
      quoteRule: QuoteRule = QuoteRule.default
  ): String = quote(schema, quoteRule) + "." + quote(table, quoteRule)

  /**
   * Leaves a value that already starts and ends with the rule's quote characters unchanged, so
   * quoting twice never doubles them. If both are `"`, `orders` becomes `"orders"` and `"orders"`
   * stays as is.
   */
  private def quote(
      value: String,
      quoteRule: QuoteRule
  ): String = {
    val quoteChars = quoteRule.quoteChars

    if (value.isEmpty)
      new String(Array(quoteChars.head, quoteChars.last)) //quote empty string
    else if (
      value.length < 2 || value.head != quoteChars.head || value.last != quoteChars.last
    ) {
      quoteChars.head + value + quoteChars.last
    } else value
  }

  def toSeq: Seq[String] =
    // The account is kept only when a catalog is also set.
    if (account.isDefined && catalog.isDefined)
      Vector(account.get, catalog.get, schema, table)
    else if (catalog.isDefined)
      Vector(
        catalog.get,
        schema,
        table
      )
    else Vector(schema, table)
}

object TableRef {

  def fromZeePath(path: ZeePath, connectorMode: ConnectorMode): Try[TableRef] =
    path.parts match {
      case Seq(acc, cat, db, table)
          if connectorMode == ConnectorMode.MultiAccount =>
        Success(TableRef(Some(acc.value), Some(cat.value), db.value, table.value))
      case Seq(cat, db, table) if connectorMode == ConnectorMode.MultiCatalog =>
        Success(TableRef(None, Some(cat.value), db.value, table.value))
      // Two parts are accepted in every mode but MultiCatalog, including MultiAccount.
      case Seq(db, table) if connectorMode != ConnectorMode.MultiCatalog =>
        Success(TableRef(None, None, db.value, table.value))
      case _ =>
        Failure(new IllegalArgumentException("path should respect [[account]/[catalog]]/schema/relation pattern"))
    }
}
