// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.source.datatype

import scala.util.{Failure, Success, Try}

/** The logical type of a field. */
sealed trait DataType

case object StringType extends DataType
case object BinaryType extends DataType
case object BooleanType extends DataType
case object ByteType extends DataType
case object ShortType extends DataType
case object IntegerType extends DataType
case object LongType extends DataType
case object FloatType extends DataType
case object DoubleType extends DataType
case object BigDecimalType extends DataType
case object DateType extends DataType
case object TimeType extends DataType
case object TimestampType extends DataType
case object GeoPointType extends DataType
case object GeoShapeType extends DataType
case object StructType extends DataType
case object MapType extends DataType
case object NullType extends DataType
case object UnknownType extends DataType

/** A timestamp kept as text in the given format. */
final case class TimestampWithFormatType(format: String) extends DataType

object DataType {
  private val simple: Seq[DataType] = Vector(StringType, BinaryType, BooleanType, ByteType, ShortType, IntegerType,
    LongType, FloatType, DoubleType, BigDecimalType, DateType, TimeType, TimestampType, GeoPointType, GeoShapeType,
    StructType, MapType, NullType, UnknownType)
  private val withFormat = "TimestampWithFormatType:"

  /** The type as text, e.g. "LongType" or "TimestampWithFormatType:yyyy-MM-dd"; `read` reads it back. */
  def write(dataType: DataType): String = dataType match {
    case TimestampWithFormatType(format) => withFormat + format
    case other                           => other.toString
  }

  def read(text: String): Try[DataType] =
    if (text.startsWith(withFormat)) Success(TimestampWithFormatType(text.drop(withFormat.length)))
    else simple.find(_.toString == text).map(Success(_)).getOrElse(Failure(new IllegalArgumentException(s"unknown data type '$text'")))
}
