// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.source

import java.time.Instant

import almero.connector.source.datatype.DataType

import scala.util.{Failure, Success, Try}

final case class SourceItemName(value: String)

/**
  * A path of one or more non-empty parts. `value` joins the parts with '/'; `escapedValue` does
  * too, after escaping '\' and '/' inside each part with '\', so that no part's '/' reads as a separator.
  * Both start with '/', e.g. parts "sales" and "a/b" give "/sales/a/b" and "/sales/a\/b".
  */
final case class ZeePath private (parts: Seq[SourceItemName]) {
  def value: String = parts.map(_.value).mkString("/", "/", "")
  def escapedValue: String = parts.map(_.value.replace("\\", "\\\\").replace("/", "\\/")).mkString("/", "/", "")
}

object ZeePath {
  def from(parts: Seq[String]): Try[ZeePath] =
    if (parts.isEmpty) Failure(new IllegalArgumentException("a path needs at least one part"))
    else if (parts.exists(p => p == null || p.isEmpty)) Failure(new IllegalArgumentException(s"empty part in path $parts"))
    else Success(new ZeePath(parts.map(SourceItemName(_)).toVector))
}

/** An inventory entry. */
final case class SourcePath(path: ZeePath, displayName: Option[String], collation: Option[SourcePath.Collation])

object SourcePath {

  /** How names under the path compare; no collation means case-sensitive. */
  enum Collation {
    case CaseInsensitive
  }
}

sealed trait SourceItem

final case class SourceDataset(name: SourceItemName,
                               path: ZeePath,
                               fields: Seq[SourceField],
                               properties: PropertyValues,
                               primaryKey: Seq[String],
                               foreignKeys: Seq[ForeignKey],
                               description: Option[SourceDescription] = None,
                               alterTimestamp: Option[Long] = None)
    extends SourceItem

/** A lineage process, reading from `source` items and writing to `target` items. */
final case class SourceProcess(name: SourceItemName,
                               description: Option[SourceDescription],
                               processPath: ZeePath,
                               properties: PropertyValues,
                               source: Seq[InternItemReference],
                               target: Seq[InternItemReference],
                               lastSyncDate: Instant)
    extends SourceItem

final case class InternItemReference(path: ZeePath)

/** `target` is the escaped path of the referenced dataset; fields pair by position. */
final case class ForeignKey(target: String, sourceFields: Seq[String], targetFields: Seq[String], name: Option[String])

enum SourceDescriptionFormat {
  case Plain, Markdown
}

final case class SourceDescription(value: String, format: SourceDescriptionFormat)

object SourceDescription {
  def apply(value: String): SourceDescription = SourceDescription(value, SourceDescriptionFormat.Plain)

  /** A plain description, or None for an absent or blank text. */
  def from(text: Option[String]): Option[SourceDescription] = text.filter(_.trim.nonEmpty).map(SourceDescription(_))
}

final case class SourceField(name: SourceItemName,
                             dataType: DataType,
                             nativeType: String,
                             nativeIndex: Int,
                             key: SourceField.Key,
                             nullable: Boolean,
                             multivalued: Boolean,
                             description: Option[SourceDescription],
                             sourceProperties: PropertyValues)

object SourceField {
  final case class Key(key: String, otherKeys: Seq[String])

  object Key {
    def of(key: String, otherKeys: Seq[String]): Key = Key(key, otherKeys)
  }

  /** A field keyed by its own name. */
  def useNameAsKey(name: SourceItemName,
                   dataType: DataType,
                   nativeType: String,
                   position: Int,
                   nullable: Boolean,
                   multivalued: Boolean = false,
                   description: Option[SourceDescription] = None,
                   properties: PropertyValues = PropertyValues.empty): SourceField =
    SourceField(name, dataType, nativeType, position, Key(name.value, Vector.empty), nullable, multivalued, description, properties)
}
