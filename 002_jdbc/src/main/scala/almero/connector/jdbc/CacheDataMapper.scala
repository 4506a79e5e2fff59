/*
 * Turns JDBC table metadata (table references, table info, source fields, primary and foreign key
 * columns, lineage) into byte arrays wrapped in CacheData, and reads them back. Each public
 * `from*` method writes fields into a ByteArrayOutputStream through private writers, and its `to*`
 * partner reads them from `CacheData.toByteBuffer` through matching readers. The format carries no
 * field names or version, so every reader must take fields in exactly the order its writer put
 * them, and changing one side means changing the other. Composite values are built from a few
 * primitives: 4-byte ints, length-prefixed UTF-8 strings, one-byte booleans, flagged options,
 * count-prefixed sequences and maps, and one-letter tags for variants.
 */
package almero.connector.jdbc

import java.io.{ByteArrayOutputStream, OutputStream}
import java.net.URI
import java.nio.ByteBuffer
import java.time.Instant
import java.util.UUID

import almero.connector.commons.cache.CacheData
import almero.connector.source.datatype._
import almero.connector.source.{
  PropertyValues,
  SourceDescription,
  SourceDescriptionFormat,
  SourceField,
  SourceInstantPropertyValue,
  SourceItemName,
  SourceLongTextPropertyValue,
  SourceNumberPropertyValue,
  SourcePropertyValue,
  SourceStringPropertyValue,
  SourceTagsPropertyValue,
  SourceUrlPropertyValue
}

object CacheDataMapper {

  /**
   * Writes the same four-field TableRef layout that foreign key columns and table lineage links
   * embed.
   */
  def fromTableRef(tableRef: TableRef): CacheData = {
    val out = new ByteArrayOutputStream()
    writeTableRef(out, tableRef)
    CacheData.of(out.toByteArray)
  }

  /**
   * The order here (type, description, alter timestamp, properties, catalog) is the byte layout,
   * and toTableInfo reads it back in exactly this sequence.
   */
  def fromTableInfo(tableInfo: TableInfo): CacheData = {
    val out = new ByteArrayOutputStream()
    writeOption(writeString)(out, tableInfo.tableType)
    writeOption(writeString)(out, tableInfo.description)
    writeOption(writeInstant)(out, tableInfo.alterTimestamp)
    writePropertyValues(out, tableInfo.sourceProperties)
    writeOption(writeString)(out, tableInfo.catalog)
    CacheData.of(out.toByteArray)
  }

  def toTableInfo(data: CacheData): TableInfo = {
    // Reading is purely positional from the buffer's position, so bytes not written by
    // fromTableInfo misalign every later field and may end in a BufferUnderflowException.
    val bb = data.toByteBuffer
    val tableType = readOption(readString)(bb)
    val description = readOption(readString)(bb)
    val alterTimestamp = readOption(readInstant)(bb)
    val sourceProperties = readPropertyValues(bb)
    val catalog = readOption(readString)(bb)
    TableInfo(tableType, description, alterTimestamp, sourceProperties, catalog)
  }

  def fromSourceFieldSeq(value: Seq[SourceField]): CacheData = {
    val out = new ByteArrayOutputStream()
    writeSeq(writeSourceField)(out, value)
    CacheData.of(out.toByteArray)
  }

  def toSourceFieldSeq(data: CacheData): Seq[SourceField] = {
    val bb = data.toByteBuffer
    readSeq(readSourceField)(bb)
  }

  def fromPrimaryKeyColumnSeq(pkcs: Seq[PrimaryKeyColumn]): CacheData = fromSeq(writePrimaryKeyColumn)(pkcs)

  def toPrimaryKeyColumnSeq(data: CacheData): Seq[PrimaryKeyColumn] = readSeq(readPrimaryKeyColumn)(data.toByteBuffer)

  def fromForeignKeyColumnSeq(fkcs: Seq[ForeignKeyColumn]): CacheData = fromSeq(writeForeignKeyColumn)(fkcs)

  def toForeignKeyColumnSeq(data: CacheData): Seq[ForeignKeyColumn] = readSeq(readForeignKeyColumn)(data.toByteBuffer)

  def fromLineageInfoSeq(lineageList: Seq[LineageInfo]): CacheData = fromSeq(writeLineageInfo)(lineageList)

  def toLineageInfoSeq(data: CacheData): Seq[LineageInfo] = readSeq(readLineageInfo)(data.toByteBuffer)

  /**
   * Used by the key-column and lineage `from*` methods: a 4-byte element count, then each element
   * through the given writer.
   */
  private def fromSeq[T](writer: (OutputStream, T) => Unit)(value: Seq[T]): CacheData = {
    val out = new ByteArrayOutputStream()
    writeSeq(writer)(out, value)
    CacheData.of(out.toByteArray)
  }

  /**
   * Example: field "id" with idx 1 becomes 00 00 00 02, the bytes of "id", then 00 00 00 01.
   */
  private def writePrimaryKeyColumn(out: OutputStream, value: PrimaryKeyColumn): Unit = {
    writeString(out, value.field)
    writeInt(out, value.idx)
  }

  private def readPrimaryKeyColumn(bb: ByteBuffer): PrimaryKeyColumn = {
    val field = readString(bb)
    val idx = readInt(bb)
    PrimaryKeyColumn(field, idx)
  }

  private def writeForeignKeyColumn(out: OutputStream, value: ForeignKeyColumn): Unit = {
    // The table reference comes first, so a foreign key column starts with the two option flags of
    // its TableRef.
    writeTableRef(out, value.targetTable)
    writeString(out, value.sourceField)
    writeString(out, value.targetField)
    writeInt(out, value.idx)
    writeOption(writeString)(out, value.name)
  }

  private def readForeignKeyColumn(bb: ByteBuffer): ForeignKeyColumn = {
    val targetTable = readTableRef(bb)
    val sourceField = readString(bb)
    val targetField = readString(bb)
    val idx = readInt(bb)
    val name = readOption(readString)(bb)
    ForeignKeyColumn(
      targetTable = targetTable,
      sourceField = sourceField,
      targetField = targetField,
      idx = idx,
      name = name
    )
  }

  private def writeSourceField(out: OutputStream, value: SourceField): Unit = {
    // The name is stored as its plain string and wrapped again in SourceItemName by
    // readSourceField.
    writeString(out, value.name.value)
    writeDatatype(out, value.dataType)
    writeString(out, value.nativeType)
    writeInt(out, value.nativeIndex)
    writeSourceFieldKey(out, value.key)
    writeBoolean(out, value.nullable)
    writeBoolean(out, value.multivalued)
    writeOption(writeDescription)(out, value.description)
    writePropertyValues(out, value.sourceProperties)
  }

  def readSourceField(bb: ByteBuffer): SourceField = {
    val name = readString(bb)
    val dataType = readDatatype(bb)
    val nativeType = readString(bb)
    val nativeIndex = readInt(bb)
    val key = readSourceFieldKey(bb)
    val nullable = readBoolean(bb)
    val multivalued = readBoolean(bb)
    val description = readOption(readDescription)(bb)
    val sourceProperties = readPropertyValues(bb)
    SourceField(
      name = SourceItemName(name),
      dataType = dataType,
      nativeType = nativeType,
      nativeIndex = nativeIndex,
      key = key,
      nullable = nullable,
      multivalued = multivalued,
      description = description,
      sourceProperties = sourceProperties
    )
  }

  /**
   * The data type goes through DataType's own string form rather than a tag.
   */
  private def writeDatatype(out: OutputStream, dataType: DataType): Unit = writeString(out, DataType.write(dataType))

  private def readDatatype(bb: ByteBuffer): DataType = {
    val str = readString(bb)
    // A string DataType.read cannot parse becomes UnknownType, so the field still reads instead of
    // the whole sequence failing.
    DataType.read(str).getOrElse(UnknownType)
  }

  private def writeSourceFieldKey(out: OutputStream, value: SourceField.Key): Unit = {
    writeString(out, value.key)
    writeSeq(writeString)(out, value.otherKeys)
  }

  private def readSourceFieldKey(bb: ByteBuffer): SourceField.Key = {
    val key = readString(bb)
    val otherKeys = readSeq(readString)(bb)
    SourceField.Key.of(key, otherKeys)
  }

  private def writeDescription(out: OutputStream, value: SourceDescription): Unit = {
    // One format byte precedes the text; formats other than Plain and Markdown are written as '?'.
    value.format match {
      case SourceDescriptionFormat.Plain    => writeByte(out, 'P')
      case SourceDescriptionFormat.Markdown => writeByte(out, 'M')
      case _                                => writeByte(out, '?')
    }
    writeString(out, value.value)
  }

  private def readDescription(bb: ByteBuffer): SourceDescription = {
    // Any byte other than 'M', including '?', reads as Plain, so only Plain and Markdown survive a
    // round trip.
    val format = readByte(bb) match {
      case 'M' => SourceDescriptionFormat.Markdown
      case 'P' => SourceDescriptionFormat.Plain
      case _   => SourceDescriptionFormat.Plain
    }
    val value = readString(bb)
    SourceDescription(value, format)
  }

  private def writeLineageInfo(out: OutputStream, value: LineageInfo): Unit = {
    writeString(out, value.name)
    writeOption(writeString)(out, value.description)
    writeSeq(writeString)(out, value.path)
    writeSeq(writeLineageLink)(out, value.in)
    writeSeq(writeLineageLink)(out, value.out)
    writePropertyValues(out, value.technicalMetadata)
  }

  private def readLineageInfo(bb: ByteBuffer): LineageInfo = {
    val name = readString(bb)
    val description = readOption(readString)(bb)
    val path = readSeq(readString)(bb)
    val in = readSeq(readLineageLink)(bb)
    val out = readSeq(readLineageLink)(bb)
    val technicalMetadata = readPropertyValues(bb)
    LineageInfo(
      name = name,
      description = description,
      path = path,
      in = in,
      out = out,
      technicalMetadata = technicalMetadata
    )
  }

  /**
   * A one-byte tag picks the variant: 'G' is followed by a string sequence, 'T' by a TableRef.
   */
  private def writeLineageLink(out: OutputStream, value: LineageLink): Unit = value match {
    case GenericLineageLink(path) =>
      writeByte(out, 'G')
      writeSeq(writeString)(out, path)
    case TableLineageLink(table) =>
      writeByte(out, 'T')
      writeTableRef(out, table)
  }

  /**
   * A tag other than 'G' or 'T' matches no case and throws a MatchError.
   */
  private def readLineageLink(bb: ByteBuffer): LineageLink = readByte(bb) match {
    case 'G' =>
      val path = readSeq(readString)(bb)
      GenericLineageLink(path)
    case 'T' =>
      val table = readTableRef(bb)
      TableLineageLink(table)
  }

  private def writeTableRef(out: OutputStream, value: TableRef): Unit = {
    // Each optional part is a presence byte plus, when present, the string; schema and table are
    // always written.
    writeOption(writeString)(out, value.account)
    writeOption(writeString)(out, value.catalog)
    writeString(out, value.schema)
    writeString(out, value.table)
  }

  private def readTableRef(bb: ByteBuffer): TableRef = {
    val account = readOption(readString)(bb)
    val catalog = readOption(readString)(bb)
    val schema = readString(bb)
    val table = readString(bb)
    TableRef(
      account = account,
      catalog = catalog,
      schema = schema,
      table = table
    )
  }

  /**
    * PropertyValues
    */

  private def writePropertyValues(out: OutputStream, value: PropertyValues): Unit =
    // A map is stored as an entry count, then each UUID key (16 bytes) and its tagged value, in
    // the map's iteration order.
    writeMap(writeUuid, writeSourcePropertyValue)(out, value.values)

  private def readPropertyValues(bb: ByteBuffer): PropertyValues = {
    val value = readMap(readUuid, readSourcePropertyValue)(bb)
    new PropertyValues(value)
  }

  /**
   * Each variant gets a one-letter tag; these letters only mean something to
   * readSourcePropertyValue, so the 'T' here does not clash with the lineage tag.
   */
  private def writeSourcePropertyValue(out: OutputStream, value: SourcePropertyValue): Unit = value match {
    case SourceInstantPropertyValue(v) =>
      writeByte(out, 'I')
      writeInstant(out, v)
    case SourceLongTextPropertyValue(v) =>
      writeByte(out, 'L')
      writeString(out, v)
    case SourceNumberPropertyValue(v) =>
      writeByte(out, 'N')
      writeBigDecimal(out, v)
    case SourceStringPropertyValue(v) =>
      writeByte(out, 'S')
      writeString(out, v)
    case SourceTagsPropertyValue(v) =>
      writeByte(out, 'T')
      writeSeq(writeString)(out, v)
    case SourceUrlPropertyValue(url, label) =>
      writeByte(out, 'U')
      writeUri(out, url)
      writeOption(writeString)(out, label)
  }

  /**
   * A tag other than the six letters written above throws a MatchError.
   */
  private def readSourcePropertyValue(bb: ByteBuffer): SourcePropertyValue = readByte(bb) match {
    case 'I' =>
      SourceInstantPropertyValue(readInstant(bb))
    case 'L' =>
      SourceLongTextPropertyValue(readString(bb))
    case 'N' =>
      SourceNumberPropertyValue(readBigDecimal(bb))
    case 'S' =>
      SourceStringPropertyValue(readString(bb))
    case 'T' =>
      SourceTagsPropertyValue(readSeq(readString)(bb))
    case 'U' =>
      SourceUrlPropertyValue(readUri(bb), readOption(readString)(bb))
  }

  /**
    * Primitives
    */

  private def writeString(out: OutputStream, value: String): Unit = {
    // The prefix counts UTF-8 bytes, not characters: "é" is written as length 2 followed by two
    // bytes.
    val sBytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8) // length limited to 2^31-1 bytes
    writeInt(out, sBytes.length)
    out.write(sBytes)
  }

  private def readString(bb: ByteBuffer): String = {
    // A negative length throws NegativeArraySizeException, and one larger than the remaining bytes
    // throws BufferUnderflowException.
    val len = readInt(bb)
    val sBytes = new Array[Byte](len)
    bb.get(sBytes)
    new String(sBytes, java.nio.charset.StandardCharsets.UTF_8)
  }

  private def writeInt(out: OutputStream, value: Int): Unit = {
    val bytes = new Array[Byte](4)
    // A wrapped ByteBuffer is big-endian by default, so 1 is written as 00 00 00 01.
    ByteBuffer.wrap(bytes).putInt(value)
    out.write(bytes)
  }

  private def readInt(bb: ByteBuffer): Int = bb.getInt

  private def writeByte(out: OutputStream, value: Int): Unit = {
    // Only the low 8 bits are kept, so 0xff is one byte that reads back as the signed value -1.
    out.write(value & 0xff)
  }

  /**
   * Returns a signed Byte; the ASCII tag letters are below 128, so comparing them with the char
   * patterns works by numeric value.
   */
  private def readByte(bb: ByteBuffer): Byte = {
    bb.get()
  }

  private def writeLong(out: OutputStream, value: Long): Unit = {
    val bytes = new Array[Byte](8)
    ByteBuffer.wrap(bytes).putLong(value)
    out.write(bytes)
  }

  private def readLong(bb: ByteBuffer): Long = bb.getLong

  /**
   * The decimal string keeps the scale, so 1.50 is read back as 1.50, not 1.5.
   */
  private def writeBigDecimal(out: OutputStream, value: BigDecimal): Unit = writeString(out, value.toString)

  private def readBigDecimal(bb: ByteBuffer): BigDecimal = BigDecimal(readString(bb))

  /**
   * True is written as 0xff, but readBoolean treats any nonzero byte as true.
   */
  private def writeBoolean(out: OutputStream, value: Boolean): Unit = writeByte(out, if (value) 0xff else 0)

  private def readBoolean(bb: ByteBuffer): Boolean = readByte(bb) != 0

  private def writeInstant(out: OutputStream, value: Instant): Unit = {
    // Twelve bytes: epoch seconds as a long, then the nanosecond part (0 to 999,999,999) as an
    // int.
    writeLong(out, value.getEpochSecond)
    writeInt(out, value.getNano)
  }

  /**
   * Scala evaluates arguments left to right, so the long is read before the int, matching
   * writeInstant.
   */
  private def readInstant(bb: ByteBuffer): Instant = Instant.ofEpochSecond(readLong(bb), readInt(bb))

  private def writeUuid(out: OutputStream, value: UUID): Unit = {
    writeLong(out, value.getMostSignificantBits)
    writeLong(out, value.getLeastSignificantBits)
  }

  /**
   * Left-to-right evaluation reads the most significant half first, the same order writeUuid uses.
   */
  private def readUuid(bb: ByteBuffer): UUID = new UUID(readLong(bb), readLong(bb))

  /**
   * toASCIIString percent-encodes non-ASCII characters; URI.create throws IllegalArgumentException
   * if the stored text does not parse.
   */
  private def writeUri(out: OutputStream, uri: URI): Unit = writeString(out, uri.toASCIIString)

  private def readUri(bb: ByteBuffer): URI = URI.create(readString(bb))

  /**
    * Utils
    */

  private def writeOption[T](writer: (OutputStream, T) => Unit)(out: OutputStream, value: Option[T]): Unit = {
    // An absent value costs one zero byte; a present one is 0xff followed by the value.
    writeBoolean(out, value.isDefined)
    value.foreach(writer(out, _))
  }

  private def readOption[T](reader: ByteBuffer => T)(bb: ByteBuffer): Option[T] =
    // Wrapping in Option(...) turns a null result from the reader into None.
    if (readBoolean(bb)) Option(reader(bb)) else Option.empty

  private def writeSeq[T](writer: (OutputStream, T) => Unit)(out: OutputStream, value: Seq[T]): Unit = {
    // The count is written before any element, so the reader knows how many elements to read.
    writeInt(out, value.size)
    value.foreach { v =>
      writer(out, v)
    }
  }

  /**
   * A count of zero or less gives an empty Vector, since the range is empty.
   */
  private def readSeq[T](reader: ByteBuffer => T)(bb: ByteBuffer): Vector[T] = {
    val size = readInt(bb)
    (0 until size).map(_ => reader(bb)).toVector
  }

  private def writePair[A, B](writerA: (OutputStream, A) => Unit, writerB: (OutputStream, B) => Unit)(
      out: OutputStream,
      value: (A, B)
  ): Unit = {
    writerA(out, value._1)
    writerB(out, value._2)
  }

  private def readPair[A, B](readerA: ByteBuffer => A, readerB: ByteBuffer => B)(bb: ByteBuffer): (A, B) = {
    val valueA = readerA(bb)
    val valueB = readerB(bb)
    (valueA, valueB)
  }

  private def writeMap[A, B](writerA: (OutputStream, A) => Unit, writerB: (OutputStream, B) => Unit)(
      out: OutputStream,
      value: Map[A, B]
  ): Unit =
    // The map is flattened to a Vector of pairs, so its encoding is the same as any sequence.
    writeSeq(writePair(writerA, writerB))(out, value.toVector)

  private def readMap[A, B](readerA: ByteBuffer => A, readerB: ByteBuffer => B)(bb: ByteBuffer): Map[A, B] =
    // If the bytes hold the same key twice, toMap keeps the later value.
    readSeq(readPair(readerA, readerB))(bb).toMap

}
