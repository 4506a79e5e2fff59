// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.spi

import java.sql.ResultSet

import almero.connector.sample.DataSample
import almero.connector.source._
import almero.connector.source.datatype.DataType

import scala.reflect.ClassTag
import scala.util.Try

/** What a plug-in offers the host: its declaration, and connectors built from settings. */
trait DatastorageConnectorFactory {
  def configuration: SourceConnectorConfiguration
  def newConnector(connection: PropertyValues, name: String): Try[DatasetCollect]
}

/**
  * A connector's declaration. `features` holds the SPI traits its connectors implement, so the
  * host knows which jobs it may call.
  */
final case class SourceConnectorConfiguration(connectorId: ConnectorId,
                                              dataStorageForm: SourcePropertyForm,
                                              technicalMetadata: Seq[SourceTechnicalMetadata],
                                              itemType: DatasetType.type,
                                              itemCodes: Seq[String],
                                              features: Set[Class[?]])

object SourceConnectorConfiguration {
  private val all: Seq[Class[?]] = Vector(classOf[DatasetCollect], classOf[DataSampleCollect], classOf[AnalyzeSamplingFromResultSet])

  def features[T](implicit connector: ClassTag[T]): Set[Class[?]] =
    all.filter(_.isAssignableFrom(connector.runtimeClass)).toSet
}

final case class ItemCode(code: String)

object ItemCode {
  val datasetCode: ItemCode = ItemCode("dataset")
}

trait DatasetCollect {
  def inventory(): Try[Iterator[SourcePath]]
  def extractItems(path: ZeePath): Try[Iterable[SourceItem]]
}

trait DataSampleCollect {
  def collectDataSample(path: ZeePath, sampleSize: Int): Try[Option[DataSample]]
}

/** Fingerprinting: the connector streams a table's rows into the host's accumulator. */
trait AnalyzeSamplingFromResultSet {
  def accumulateResultSet(path: ZeePath, technicalNames: Seq[String], accumulator: ResultSetAccumulator): Unit
  def resolveExistingFieldAndType(path: ZeePath, technicalNames: Seq[String]): Try[Map[DataType, Seq[SourceItemName]]]
  def estimateCount(path: ZeePath): Try[Long]
}

/** The host's side of fingerprinting: `init()`, then `readRow` for each row, then `end()`. */
trait ResultSetAccumulator {
  def init(): Unit
  def readRow(resultSet: ResultSet): Unit
  def end(): Unit
}
