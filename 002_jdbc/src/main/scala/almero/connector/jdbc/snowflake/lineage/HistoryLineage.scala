/*
 * Turns Snowflake query-history rows, whose input and output tables arrive as JSON arrays of
 * dotted names, into LineageInfo records. buildLineage parses both arrays with the strict parser,
 * then derives a process path from a hash of the outputs. Each step returns a Try, so the first
 * failure stops the chain and is what the caller gets. parseTableList is the single JSON reader
 * shared by the strict parser, the lenient public lineageLinksFromJson and excludeSelf. How a
 * dotted name is split depends on the configured connector mode.
 */
package almero.connector.jdbc.snowflake.lineage

import cats.implicits._
import org.slf4j.LoggerFactory
import play.api.libs.json.JsPath
import play.api.libs.json.Json
import play.api.libs.json.JsonValidationError
import almero.connector.jdbc.GenericLineageLink
import almero.connector.jdbc.LineageInfo
import almero.connector.jdbc.LineageLink
import almero.connector.jdbc.TableLineageLink
import almero.connector.jdbc.TableRef
import almero.connector.jdbc.snowflake.SnowflakeConnectorConfig
import almero.connector.jdbc.util.ConnectorMode
import almero.connector.jdbc.util.Hash
import almero.connector.source.PropertyValues
import almero.connector.source.ZeePath

import scala.util.Failure
import scala.util.Try

class HistoryLineage(config: SnowflakeConnectorConfig) {
  private val logger = LoggerFactory.getLogger(classOf[HistoryLineage])
  /**
   * The lineage name is the query type followed by the display form of each output table,
   * space-separated, and it relies on every output being a TableLineageLink.
   */
  def buildLineage(tableRef: TableRef, input: String, output: String, queryType: String, queryText: String): Try[LineageInfo] = {
    lineageLinksFromJson(tableRef, input).flatMap { inputInternalRefs =>
      lineageLinksFromJson(tableRef, output).flatMap { outputInternalRefs =>
        historyProcessPath(tableRef, queryType, queryText, outputInternalRefs).map { historyProcessPath =>
          LineageInfo(
            s"$queryType ${outputInternalRefs.map(_.asInstanceOf[TableLineageLink].table.display).mkString(" ")}",
            Some(queryText),
            historyProcessPath,
            inputInternalRefs,
            outputInternalRefs,
            PropertyValues.empty
          )
        }
      }
    }
  }

  /**
   * Drops only entries exactly equal to the given name and re-serialises the rest, e.g.
   * ["D.S.A","D.S.B"] with D.S.A excluded gives ["D.S.B"]. Unparseable input comes back untouched.
   */
  def excludeSelf(tableList: String, selfFullyQualifiedName: String): String = {
    parseTableList(tableList) match {
      case Right(tables) =>
        Json.stringify(Json.toJson(tables.filterNot(_ == selfFullyQualifiedName)))
      case Left(_) => tableList  // cannot parse tableList -> returned unchanged
    }
  }

  private def parseTableList(tableList: String): Either[String, Seq[String]] = {
    def displayError(err: JsonValidationError): String = {
      val indent = " " * 8
      val args =
        if (err.args.isEmpty) {
          ""
        } else {
          err.args.mkString("\n" + indent + "with: ", "\n" + indent + "and: ", "")
        }

      s"$indent" +
        s"error: ${err.messages.mkString(", ")}" +
        args
    }

    def displayErrors(errors: collection.Seq[(JsPath, collection.Seq[JsonValidationError])]): String =
      errors
        .map { case (path, errors) =>
          s"$path: " + errors
            .map(displayError)
            .mkString("\n", "\n", "")
        }
        .mkString("\n")

    // Parse exceptions are turned into a JsError, so malformed text and JSON of the wrong shape
    // both end in Left. String.valueOf guards against a null exception message.
    Try(Json.parse(tableList).validate[Seq[String]]).recover { case e => play.api.libs.json.JsError(String.valueOf(e.getMessage)) }.get match {
      case play.api.libs.json.JsSuccess(tables, _) => Right(tables)
      case play.api.libs.json.JsError(errors) =>
        val errorMsg =
            s"""Snowflake lineage Not a valid JSON array of string
                          |    ${displayErrors(errors)}
                          |Content
                          |    $tableList""".stripMargin
        Left(errorMsg)
    }
  }

  private def splitTableRef(table: String, connectorMode: ConnectorMode, account: Option[String] = None): TableRef = {
    // Expects at least three dot-separated parts, otherwise indexing throws. In MultiCatalog mode
    // D.S.T becomes TableRef(None, Some(D), S, T), while the default case drops the first part.
    val splitTable = table.split("\\.")
    connectorMode match {
      case ConnectorMode.MultiAccount => TableRef(account, Some(splitTable(0)), splitTable(1), splitTable(2))
      case ConnectorMode.MultiCatalog => TableRef(None, Some(splitTable(0)), splitTable(1), splitTable(2))
      case _ => TableRef(None, None, splitTable(1), splitTable(2))
    }
  }

  /**
   * Lenient form: parse errors are logged and give an empty list. No account is passed, so the
   * refs carry none even in MultiAccount mode.
   */
  def lineageLinksFromJson(tableList: String): Seq[TableRef] = {
    parseTableList(tableList) match {
      case Right(tables) =>
        tables.map(splitTableRef(_, config.connectorMode))
      case Left(errorMsg) =>
        logger.error(errorMsg)
        Seq.empty
    }
  }

  /**
   * Strict form: invalid input, including a name of fewer than three parts, becomes a Failure so
   * buildLineage stops. The account comes from the given tableRef.
   */
  private def lineageLinksFromJson(tableRef: TableRef, tableList: String): Try[Seq[LineageLink]] = {
    parseTableList(tableList) match {
      case Right(tables) =>
        Try(tables.map(table => LineageLink(splitTableRef(table, config.connectorMode, tableRef.account))).toVector)
      case Left(errorMsg) =>
        Failure(new IllegalArgumentException(errorMsg))
    }
  }

  /**
   * The path is the query type, then the account when the ref has one, then the output hash. An
   * empty output list is a Failure.
   */
  private def historyProcessPath(tableRef: TableRef, queryType: String, queryString: String, outputs: Seq[LineageLink]): Try[Vector[String]] = {
    if (outputs.nonEmpty) {
      hashLineageLinks(outputs).map { hash =>
        tableRef.account match {
          case Some(account) => Vector(queryType, account, hash)
          case None => Vector(queryType, hash)
        }
    }
  }
  else {
     Failure(new NoSuchElementException(s"Missing expected output table(s) to create ZeePath for query of type $queryType with tableRef='$tableRef' query_text='$queryString'"))
    }
  }

  /**
   * traverse stops at the first ZeePath failure. Sorting the values before joining them with ':'
   * makes the hash independent of the order of the outputs.
   */
  private def hashLineageLinks(outputs: Seq[LineageLink]): Try[String] =
    outputs.map {
      case TableLineageLink(ref) => ref.toSeq
      case GenericLineageLink(path) => path
    }.traverse(ZeePath.from)
      .map(zeePaths => Hash.sha256(zeePaths.map(_.value).sorted.mkString(":")))

}
