// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.filter

import java.util.regex.Pattern
import scala.util.Try

/** The name of a value a filter tests, e.g. "schema" or "table". */
final case class FilterKey private (name: String) {
  override def toString: String = name
}

object FilterKey {
  private val valid = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*")

  def parse(name: String): Try[FilterKey] = Try {
    require(name != null && valid.matcher(name).matches(), s"Invalid filter key '$name'")
    new FilterKey(name)
  }

  def of(name: String): FilterKey = parse(name).get
}

/** The value of a key on an item: a text, or unset (absent, like SQL null). */
final case class FilterValue private (value: Option[String])

object FilterValue {
  def text(value: String): FilterValue = new FilterValue(Option(value))
  val unset: FilterValue = new FilterValue(None)
}

/** The values an item is matched against; a key the item lacks counts as unset. */
final class FilterItem(val values: Map[FilterKey, FilterValue]) {
  def apply(key: FilterKey): Option[String] = values.get(key).flatMap(_.value)
  override def toString: String = values.mkString("FilterItem(", ", ", ")")
}

object FilterItem {
  def apply(entries: (FilterKey, FilterValue)*): FilterItem = new FilterItem(entries.toMap)
}

sealed trait Filter {
  import Filter._

  /** Evaluates the filter on the item. On an unset value only IsNull holds. */
  def matches(item: FilterItem): Boolean = this match {
    case Always => true
    case Never => false
    case Not(f) => !f.matches(item)
    case And(f1, f2) => f1.matches(item) && f2.matches(item)
    case Or(f1, f2) => f1.matches(item) || f2.matches(item)
    case c: Condition => c.test(item(c.key))
  }

  /** Decides the conditions on the keys the item has, leaving the others. */
  def withContext(item: FilterItem): Filter =
    rewrite((c, _) => if (item.values.contains(c.key)) (if (c.matches(item)) Always else Never) else c)

  /**
    * Keeps the conditions on the given keys. The others are dropped so that the result never
    * excludes an item the whole filter accepts: they become Always, or Never under an odd number
    * of Not.
    */
  def partial(keys: FilterKey*): Filter =
    rewrite((c, positive) => if (keys.contains(c.key)) c else if (positive) Always else Never)

  /** Replaces each condition by `leaf(condition, not negated)`, then folds Always and Never away. */
  private def rewrite(leaf: (Condition, Boolean) => Filter, positive: Boolean = true): Filter = this match {
    case c: Condition => leaf(c, positive)
    case Not(f) =>
      f.rewrite(leaf, !positive) match {
        case Always => Never
        case Never => Always
        case g => Not(g)
      }
    case And(f1, f2) =>
      (f1.rewrite(leaf, positive), f2.rewrite(leaf, positive)) match {
        case (Never, _) | (_, Never) => Never
        case (Always, g) => g
        case (g, Always) => g
        case (g, h) => And(g, h)
      }
    case Or(f1, f2) =>
      (f1.rewrite(leaf, positive), f2.rewrite(leaf, positive)) match {
        case (Always, _) | (_, Always) => Always
        case (Never, g) => g
        case (g, Never) => g
        case (g, h) => Or(g, h)
      }
    case other => other
  }
}

object Filter {
  case object Always extends Filter
  case object Never extends Filter
  final case class Not(filter: Filter) extends Filter
  final case class And(filter1: Filter, filter2: Filter) extends Filter
  final case class Or(filter1: Filter, filter2: Filter) extends Filter

  /** A test of the value of one key; `test` gets None for an unset value. */
  sealed trait Condition extends Filter {
    def key: FilterKey
    def test(value: Option[String]): Boolean
  }
  final case class IsNull(key: FilterKey) extends Condition {
    def test(v: Option[String]): Boolean = v.isEmpty
  }
  final case class IsEqualTo(key: FilterKey, value: String) extends Condition {
    def test(v: Option[String]): Boolean = v.contains(value)
  }
  final case class Starts(key: FilterKey, value: String) extends Condition {
    def test(v: Option[String]): Boolean = v.exists(_.startsWith(value))
  }
  final case class Ends(key: FilterKey, value: String) extends Condition {
    def test(v: Option[String]): Boolean = v.exists(_.endsWith(value))
  }
  final case class Contains(key: FilterKey, value: String) extends Condition {
    def test(v: Option[String]): Boolean = v.exists(_.contains(value))
  }
  final case class In(key: FilterKey, values: Set[String]) extends Condition {
    def test(v: Option[String]): Boolean = v.exists(values.contains)
  }
  /** `*` matches any run, `?` one character, a backslash makes the next character literal. */
  final case class MatchesGlob(key: FilterKey, pattern: String) extends Condition {
    private lazy val regex = Pattern.compile(
      pattern.foldLeft((new StringBuilder, false)) {
        case ((sb, false), '\\') => (sb, true)
        case ((sb, false), '*') => (sb.append(".*"), false)
        case ((sb, false), '?') => (sb.append('.'), false)
        case ((sb, _), c) => (sb.append(Pattern.quote(c.toString)), false)
      }._1.toString, Pattern.DOTALL)
    def test(v: Option[String]): Boolean = v.exists(regex.matcher(_).matches())
  }
  /** The pattern must match the whole value. */
  final case class MatchesRegex(key: FilterKey, pattern: Pattern) extends Condition {
    def test(v: Option[String]): Boolean = v.exists(pattern.matcher(_).matches())
  }

  val always: Filter = Always
  def isEqualTo(key: FilterKey, value: String): Filter = IsEqualTo(key, value)
  def glob(key: FilterKey, pattern: String): Filter = MatchesGlob(key, pattern)
  def in(key: FilterKey, values: Set[String]): Filter = In(key, values)
  def not(filter: Filter): Filter = Not(filter)
  def and(filter1: Filter, filter2: Filter): Filter = And(filter1, filter2)
  def or(filter1: Filter, filter2: Filter): Filter = Or(filter1, filter2)
}
