/*
 * Reads a bounded sample of rows from one table into a DataSample. sampleData prepares a
 * select-all statement, builds the schema from the result set metadata, and maps each column's raw
 * type name through the type mapper to a SampleFieldType in readColumnType. readValue then uses
 * that type to choose which reader turns each cell into a SampleCellValue. An SQLException is
 * passed to the exception handler, which either turns it into a failure or ends the call with no
 * sample.
 */
package almero.connector.jdbc

import java.sql.ResultSet
import java.{sql => jsql}

import almero.connector.jdbc.client.JdbcClient
import almero.connector.sample.{DataSample, DataSampleBuilder, SampleCellValue, SampleField, SampleFieldType}
import almero.connector.source.datatype._

import scala.util.{Failure, Success, Try, Using}

/**
 * Handle the jdbc operations to generate the DataSource sampling.
 *
 * @param typeMapper a jdbc type mapper.
 * @param exceptionHandler Handle the [[SQLException]] to return a possible better exception.
 *                         This can also just let the [[exception SQLException]] go through.
 * @param quoteRule the rule to use for table quoting
 */
final class JdbcDataSampler(private val typeMapper: JdbcTypeMapper, private val exceptionHandler: JdbcExceptionHandler,
                            private val quoteRule: QuoteRule) extends JdbcClient {

  /**
   * The query selects every row of the table, so the sample size is enforced by the read loop in
   * sampleData rather than in the SQL.
   */
  protected def prepareSampleStatement(tableRef: TableRef, sampleSize: Int, connection: jsql.Connection): jsql.PreparedStatement = {
    connection.prepareStatement(s"select * from ${tableRef.queryName(quoteRule)}")
  }

  def sampleData(tableRef: TableRef, sampleSize: Int, connection: jsql.Connection): Try[Option[DataSample]] = {
    // Using closes the statement and Using.resource closes the result set, and both turn a thrown
    // exception into a Failure. An SQLException from preparing, executing or reading therefore
    // reaches the recoverWith below.
    Using( prepareSampleStatement(tableRef, sampleSize, connection)) { stmt =>
      stmt.setFetchSize(sampleSize)
      Using.resource(stmt.executeQuery()) { rs =>
        val rsmd = rs.getMetaData
        val size = rsmd.getColumnCount
        // JDBC columns are numbered from 1 while the schema vector starts at 0, which is why cells
        // are later read with schema(i - 1).
        val schema = (1 to size)
          .map { i =>
            new SampleField(rsmd.getColumnName(i), readColumnType(rsmd.getColumnTypeName(i)))
          }
          .toVector

        var moreSample = sampleSize
        val builder = DataSampleBuilder(schema)
        // The counter is checked before rs.next(), so no extra row is fetched once the sample is
        // full. For example, a sample size of 3 on a 10-row table reads exactly 3 records. A size
        // of 0 or less gives a sample with a schema and no records.
        while (moreSample > 0 && rs.next()) {
          moreSample -= 1
          // A record must be opened before its cells are added, and it then gets one cell per
          // column in column order.
          builder.newRecord()
          for (i <- 1 to size) {
            builder.newCell(readValue(rs, i, schema(i - 1)))
          }
        }

        Option(builder.build())
      }}.recoverWith {
      // Only SQLException is recovered here, and any other failure is returned unchanged. A
      // handler result of None makes the call succeed with no sample.
      case exception: jsql.SQLException =>
        exceptionHandler.handle(exception, "data_sample", tableRef) match {
          case Some(e) => Failure(e)
          case None => Success(None)
        }
    }
  }

  /**
   * All integer, floating and decimal types become NUMBER, and any type not matched explicitly
   * becomes UNKNOWN.
   */
  protected def readColumnType(rawType: String): SampleFieldType = {
    typeMapper.dataType(rawType) match {
      case StringType => SampleFieldType.STRING
      case ByteType => SampleFieldType.NUMBER
      case ShortType => SampleFieldType.NUMBER
      case IntegerType => SampleFieldType.NUMBER
      case LongType => SampleFieldType.NUMBER
      case FloatType => SampleFieldType.NUMBER
      case DoubleType => SampleFieldType.NUMBER
      case BooleanType => SampleFieldType.BOOLEAN
      case DateType => SampleFieldType.DATE
      case TimeType => SampleFieldType.TIME
      case TimestampType => SampleFieldType.TIMESTAMP
      case BinaryType => SampleFieldType.BINARY
      case NullType => SampleFieldType.NULL
      case BigDecimalType => SampleFieldType.NUMBER
      case GeoPointType => SampleFieldType.GEO
      case GeoShapeType => SampleFieldType.GEO
      case _: TimestampWithFormatType => SampleFieldType.TIMESTAMP
      case StructType => SampleFieldType.STRUCT
      case MapType => SampleFieldType.MAP
      case UnknownType => SampleFieldType.UNKNOWN
      case _ => SampleFieldType.UNKNOWN
    }
  }

  /**
   * BINARY, NULL, GEO, STRUCT, MAP and UNKNOWN columns have no reader. They stay in the schema,
   * but every one of their cells is empty.
   */
  protected def readValue(rs: ResultSet, i: Int, field: SampleField): SampleCellValue = {
    field.fieldType match {
      case SampleFieldType.STRING => readString(rs, i)
      // Every numeric column, including integer and float columns, is read through getBigDecimal.
      case SampleFieldType.NUMBER => readBigDecimal(rs, i)
      case SampleFieldType.BOOLEAN => readBoolean(rs, i)
      case SampleFieldType.DATE => readDate(rs, i)
      case SampleFieldType.TIME => readTime(rs, i)
      case SampleFieldType.TIMESTAMP => readTimestamp(rs, i)
      case _ => SampleCellValue.empty
    }
  }

  protected def readString(rs: ResultSet, i: Int): SampleCellValue = SampleCellValue.of(rs.getString(i))

  protected def readBigDecimal(rs: ResultSet, i: Int): SampleCellValue = SampleCellValue.of(rs.getBigDecimal(i))

  protected def readBoolean(rs: ResultSet, i: Int): SampleCellValue = {
    // getBoolean yields false for SQL NULL, so wasNull tells the two apart.
    val boolValue = rs.getBoolean(i)
    if (rs.wasNull()) {
      SampleCellValue.empty
    } else {
      SampleCellValue.of(boolValue)
    }
  }

  /**
   * A SQL NULL timestamp comes back as null and becomes an empty cell. Any other value is stored
   * as an Instant.
   */
  protected def readTimestamp(rs: ResultSet, i: Int): SampleCellValue = {
    Option(rs.getTimestamp(i))
      .map(t => SampleCellValue.of(t.toInstant))
      .getOrElse(SampleCellValue.empty)
  }

  protected def readTime(rs: ResultSet, i: Int): SampleCellValue = {
    Option(rs.getTime(i))
      .map(t => SampleCellValue.of(t.toLocalTime))
      .getOrElse(SampleCellValue.empty)
  }

  protected def readDate(rs: ResultSet, i: Int): SampleCellValue = {
    Option(rs.getDate(i))
      .map(t => SampleCellValue.of(t.toLocalDate))
      .getOrElse(SampleCellValue.empty)
  }
}
