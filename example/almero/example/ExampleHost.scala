/*
 * Drives a connector end to end from the command line. It builds a factory by reflection, maps a
 * properties file to PropertyValues and asks for a connector. It then reports every inventory
 * path's extracted items, and runs sampling and the result-set jobs where the connector implements
 * those traits. `report` prints each job's outcome without stopping the run, and the connector is
 * closed at the end if it is AutoCloseable.
 */
package almero.example

import java.io.FileReader
import java.sql.ResultSet
import java.util.Properties

import almero.connector.source.{PropertyValues, SourceDataset, SourceStringPropertyValue}
import almero.connector.spi.{AnalyzeSamplingFromResultSet, DataSampleCollect, DatastorageConnectorFactory, ResultSetAccumulator}

import scala.jdk.CollectionConverters._
import scala.util.chaining._
import scala.util.{Failure, Success, Try, Using}

/**
  * A short example that plays the host: it loads a connector factory by class name, configures it from a properties
  * file of form keys, runs every job the connector offers on each path of its inventory, and prints what comes back.
  *
  * Usage: ExampleHost <factory class name> <properties file>
  */
object ExampleHost {

  /** The host's PropertyValues from settings by form key; keys that start with `secret.` become the host's secrets. */
  def propertyValues(factory: DatastorageConnectorFactory, settings: Map[String, String]): PropertyValues = {
    // Form properties come from all sections, and only keys present in the settings get a value.
    // For example, "connection.url=jdbc:x" maps to the url property's id; unknown keys are dropped
    // here.
    val form = factory.configuration.dataStorageForm.sections.flatMap(_.properties)
    val values = form.flatMap(property => settings.get(property.key.name).map(property.id -> SourceStringPropertyValue(_)))
    val secrets = settings.collect { case (key, value) if key.startsWith("secret.") => key.stripPrefix("secret.") -> value }
    new PropertyValues(values.toMap, secrets)
  }

  def factory(className: String): DatastorageConnectorFactory =
    // The class needs a public no-argument constructor; any other class fails the cast with
    // ClassCastException.
    Class.forName(className).getDeclaredConstructor().newInstance().asInstanceOf[DatastorageConnectorFactory]

  /** The host's accumulator: prints each row of the requested columns. */
  final class PrintingAccumulator(columns: Seq[String]) extends ResultSetAccumulator {
    /**
     * Counts the readRow calls so `end` can print the total.
     */
    var rows = 0
    def init(): Unit = println(s"  fingerprint rows of ${columns.mkString(", ")}:")
    def readRow(rs: ResultSet): Unit = {
      rows += 1
      // JDBC columns are 1-based, so index i reads column i + 1 in the order the names were
      // requested.
      println(columns.indices.map(i => rs.getString(i + 1)).mkString("    ", " | ", ""))
    }
    def end(): Unit = println(s"  fingerprint end: $rows rows")
  }

  def main(args: Array[String]): Unit = {
    // Any argument count other than two throws a MatchError.
    val Array(className, file) = args
    val settings = Using.resource(new FileReader(file))(reader => new Properties().tap(_.load(reader))).asScala.toMap
    val host = factory(className)
    println(s"configuration: ${host.configuration}")
    host.newConnector(propertyValues(host, settings), "example") match {
      case Failure(e) => println(s"newConnector failed: ${e.getMessage}")
      case Success(connector) =>
        try {
          // A failed inventory is printed and then treated as empty, so the loop runs zero times.
          val paths = report("inventory", connector.inventory()).map(_.toVector).getOrElse(Vector.empty)
          for (source <- paths) {
            val path = source.path
            println(s"path ${path.escapedValue}")
            val extracted = connector.extractItems(path).map(_.toVector)
            report("  extractItems", extracted.map(items => s"${items.size} items"))
            // A failed extraction gives no items, so the fingerprint jobs below get an empty name
            // list.
            val items = extracted.getOrElse(Vector.empty)
            items.foreach(item => println(s"    $item"))
            connector match {
              case sampler: DataSampleCollect => report("  collectDataSample", sampler.collectDataSample(path, 5))
              case _                          =>
            }
            connector match {
              case fingerprint: AnalyzeSamplingFromResultSet =>
                report("  estimateCount", fingerprint.estimateCount(path))
                // Field names of every dataset item at this path are joined into one list for the
                // jobs.
                val names = items.collect { case d: SourceDataset => d.fields.map(_.name.value) }.flatten.toSeq
                report("  resolveExistingFieldAndType", fingerprint.resolveExistingFieldAndType(path, names))
                // Try turns an exception from the accumulator run into a reported Failure; on
                // success only "ended" is printed.
                val accumulated = Try(fingerprint.accumulateResultSet(path, names, new PrintingAccumulator(names)))
                report("  accumulateResultSet", accumulated.map(_ => "ended"))
              case _ =>
            }
          }
        } finally connector match {
          case closeable: AutoCloseable => closeable.close()
          case _                        =>
        }
    }
  }

  /**
   * The result is returned unchanged, so callers can print and keep using it in one expression.
   */
  private def report[A](job: String, result: Try[A]): Try[A] = {
    result match {
      case Success(value) => println(s"$job: $value")
      case Failure(e)     => println(s"$job failed: ${e.getMessage}")
    }
    result
  }
}
