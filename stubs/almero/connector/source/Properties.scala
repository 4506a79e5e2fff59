// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.source

import java.net.URI
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.util.UUID

import almero.connector.config.ConfigPropertyKey

import scala.util.Try

/** Property ids are UUIDs, so values can be stored and read back by id. */
type SourcePropertyId = UUID

object SourcePropertyId {
  def propertyIdFromUUID(uuid: UUID): SourcePropertyId = uuid

  /** The same name always gives the same id. */
  def propertyIdFromString(name: String): SourcePropertyId = UUID.nameUUIDFromBytes(name.getBytes(UTF_8))
}

/** A connection setting or a technical metadata, known by its id. */
sealed trait SourceProperty {
  def id: SourcePropertyId
  def label: String
}

/** A setting on a connector's form. `Value` is what reading it from PropertyValues gives. */
sealed trait SourceConnectionConfigurationProperty extends SourceProperty {
  type Value
  def key: ConfigPropertyKey
  def required: Boolean
  def read(value: SourcePropertyValue): Option[Value]
}

final case class StringSourceConnectionConfigurationProperty(id: SourcePropertyId, key: ConfigPropertyKey, label: String, required: Boolean)
    extends SourceConnectionConfigurationProperty {
  type Value = String
  def read(value: SourcePropertyValue): Option[String] = SourcePropertyValue.text(value)
}

final case class PasswordSourceConnectionConfigurationProperty(id: SourcePropertyId, key: ConfigPropertyKey, label: String)
    extends SourceConnectionConfigurationProperty {
  type Value = String
  def required: Boolean = false
  def read(value: SourcePropertyValue): Option[String] = SourcePropertyValue.text(value)
}

/** A number setting; a text value is parsed, and one that is no number reads as absent. */
final case class NumberSourceConnectionConfigurationProperty(id: SourcePropertyId, key: ConfigPropertyKey, label: String, required: Boolean)
    extends SourceConnectionConfigurationProperty {
  type Value = BigDecimal
  def read(value: SourcePropertyValue): Option[BigDecimal] = value match {
    case SourceNumberPropertyValue(n) => Some(n)
    case other                        => SourcePropertyValue.text(other).flatMap(s => Try(BigDecimal(s.trim)).toOption)
  }
}

/** A setting with a closed list of values; a value off the list reads as absent. */
final case class EnumerationSourceConnectionConfigurationProperty(id: SourcePropertyId, key: ConfigPropertyKey, label: String, values: Seq[String])
    extends SourceConnectionConfigurationProperty {
  type Value = String
  def required: Boolean = false
  def read(value: SourcePropertyValue): Option[String] = SourcePropertyValue.text(value).filter(values.contains)
}

object SourceConnectionConfigurationProperty {
  def string(id: UUID, key: ConfigPropertyKey, label: String): StringSourceConnectionConfigurationProperty =
    StringSourceConnectionConfigurationProperty(id, key, label, required = false)
  def requiredString(id: UUID, key: ConfigPropertyKey, label: String): StringSourceConnectionConfigurationProperty =
    StringSourceConnectionConfigurationProperty(id, key, label, required = true)
  def password(id: UUID, key: ConfigPropertyKey, label: String): PasswordSourceConnectionConfigurationProperty =
    PasswordSourceConnectionConfigurationProperty(id, key, label)
  def number(id: UUID, key: ConfigPropertyKey, label: String): NumberSourceConnectionConfigurationProperty =
    NumberSourceConnectionConfigurationProperty(id, key, label, required = false)
  def requiredNumber(id: UUID, key: ConfigPropertyKey, label: String): NumberSourceConnectionConfigurationProperty =
    NumberSourceConnectionConfigurationProperty(id, key, label, required = true)
  def enumeration(id: UUID, key: ConfigPropertyKey, label: String, values: Seq[String]): EnumerationSourceConnectionConfigurationProperty =
    EnumerationSourceConnectionConfigurationProperty(id, key, label, values)
}

/** A technical metadata a connector emits on its items. */
sealed trait SourceTechnicalMetadata extends SourceProperty

final case class StringSourceTechnicalMetadata(id: SourcePropertyId, label: String) extends SourceTechnicalMetadata
final case class LongTextSourceTechnicalMetadata(id: SourcePropertyId, label: String) extends SourceTechnicalMetadata
final case class TagsSourceTechnicalMetadata(id: SourcePropertyId, label: String) extends SourceTechnicalMetadata
final case class InstantSourceTechnicalMetadata(id: SourcePropertyId, label: String) extends SourceTechnicalMetadata

object SourceTechnicalMetadata {
  def string(id: SourcePropertyId, label: String): StringSourceTechnicalMetadata = StringSourceTechnicalMetadata(id, label)
  def longText(id: SourcePropertyId, label: String): LongTextSourceTechnicalMetadata = LongTextSourceTechnicalMetadata(id, label)
  def tags(id: SourcePropertyId, label: String): TagsSourceTechnicalMetadata = TagsSourceTechnicalMetadata(id, label)
}

sealed trait SourcePropertyValue

final case class SourceStringPropertyValue(value: String) extends SourcePropertyValue
final case class SourceLongTextPropertyValue(value: String) extends SourcePropertyValue
final case class SourceTagsPropertyValue(values: Seq[String]) extends SourcePropertyValue
final case class SourceInstantPropertyValue(value: Instant) extends SourcePropertyValue
final case class SourceNumberPropertyValue(value: BigDecimal) extends SourcePropertyValue
final case class SourceUrlPropertyValue(url: URI, label: Option[String]) extends SourcePropertyValue

object SourcePropertyValue {
  def apply(value: String): SourceStringPropertyValue = SourceStringPropertyValue(value)

  private[source] def text(value: SourcePropertyValue): Option[String] = value match {
    case SourceStringPropertyValue(v)   => Some(v)
    case SourceLongTextPropertyValue(v) => Some(v)
    case SourceNumberPropertyValue(v)   => Some(v.toString)
    case _                              => None
  }
}

/**
  * Values by property id. `secret` holds the host's per-account secrets, by name; it is kept out
  * of toString.
  */
final class PropertyValues(val values: Map[SourcePropertyId, SourcePropertyValue], val secret: Map[String, String] = Map.empty) {

  /** The value of a setting, read as the setting's type. */
  def apply(property: SourceConnectionConfigurationProperty): Option[property.Value] =
    values.get(property.id).flatMap(property.read)

  /** On a shared id or secret name, `other` wins. */
  def ++(other: PropertyValues): PropertyValues = new PropertyValues(values ++ other.values, secret ++ other.secret)

  override def equals(other: Any): Boolean = other match {
    case o: PropertyValues => values == o.values && secret == o.secret
    case _                 => false
  }
  override def hashCode: Int = (values, secret).##
  override def toString: String = s"PropertyValues($values)"
}

object PropertyValues {
  val empty: PropertyValues = new PropertyValues(Map.empty)

  def apply(pairs: (SourcePropertyId, SourcePropertyValue)*): PropertyValues = new PropertyValues(pairs.toMap)

  def from(values: Map[SourceProperty, SourcePropertyValue]): PropertyValues =
    new PropertyValues(values.map((p, v) => p.id -> v))

  def fromStringMap(values: Map[SourceProperty, String]): PropertyValues =
    new PropertyValues(values.map((p, v) => p.id -> SourceStringPropertyValue(v)))
}
