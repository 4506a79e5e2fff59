// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.sample

import java.time.{Instant, LocalDate, LocalTime}

enum SampleFieldType {
  case STRING, NUMBER, BOOLEAN, DATE, TIME, TIMESTAMP, BINARY, NULL, GEO, STRUCT, MAP, UNKNOWN
}

final case class SampleField(name: String, fieldType: SampleFieldType)

/** One cell: empty, or a value (never null). */
sealed trait SampleCellValue

object SampleCellValue {
  case object Empty extends SampleCellValue
  final case class Value[T](value: T) extends SampleCellValue

  val empty: SampleCellValue = Empty

  def of(value: String): SampleCellValue               = wrap(value)
  def of(value: java.math.BigDecimal): SampleCellValue = wrap(value)
  def of(value: Boolean): SampleCellValue              = Value(value)
  def of(value: Instant): SampleCellValue              = wrap(value)
  def of(value: LocalTime): SampleCellValue            = wrap(value)
  def of(value: LocalDate): SampleCellValue            = wrap(value)

  private def wrap(value: AnyRef): SampleCellValue = if (value == null) Empty else Value(value)
}

/** Sampled rows; each record has one cell per schema field, in schema order. */
final case class DataSample(schema: Seq[SampleField], records: Seq[Seq[SampleCellValue]])

/**
  * Builds a sample row by row: `newRecord()`, then one `newCell` per schema field. A record
  * with too few or too many cells throws IllegalStateException.
  */
final class DataSampleBuilder private (schema: Seq[SampleField]) {
  private val records = Vector.newBuilder[Seq[SampleCellValue]]
  private var record: Option[Vector[SampleCellValue]] = None

  def newRecord(): Unit = {
    closeRecord()
    record = Some(Vector.empty)
  }

  def newCell(value: SampleCellValue): Unit = record match {
    case Some(cells) if cells.size < schema.size => record = Some(cells :+ value)
    case Some(_)                                 => throw new IllegalStateException(s"more cells than the ${schema.size} fields of the schema")
    case None                                    => throw new IllegalStateException("newCell() before newRecord()")
  }

  def build(): DataSample = {
    closeRecord()
    DataSample(schema, records.result())
  }

  private def closeRecord(): Unit = record.foreach { cells =>
    if (cells.size != schema.size)
      throw new IllegalStateException(s"record has ${cells.size} cells, the schema ${schema.size} fields")
    records += cells
    record = None
  }
}

object DataSampleBuilder {
  def apply(schema: Seq[SampleField]): DataSampleBuilder = new DataSampleBuilder(schema)
}
