/*
 * Translates connector filters into in-memory predicates over catalog names and table references,
 * and into SQL where-clause fragments with bound string parameters. A Filter comes either from a
 * filter file named in the connector config, parsed with keys that depend on the connector mode,
 * or from include and exclude name lists. criteria walks the filter tree into a JdbcCriteria whose
 * sql holds ? placeholders and whose values list them left to right. setCriteriaValues binds those
 * values to a PreparedStatement, so both calls must use the same criteria. JdbcCriteriaConfig
 * supplies each key's column expression, the LIKE escaping mode and the regex rendering.
 */
package almero.connector.jdbc

import almero.connector.config.FileConfiguration
import almero.connector.filter._
import almero.connector.jdbc.util.{ConnectorMode, NameFilter}
import almero.connector.source.PropertyValues

import java.sql.PreparedStatement
import java.util.regex.Pattern
import scala.util.chaining._
import scala.util.{Success, Try}

object JdbcFilters {

  val accountKey: FilterKey = FilterKey.of("account")
  val catalogKey: FilterKey = FilterKey.of("catalog")
  val schemaKey: FilterKey = FilterKey.of("schema")
  val tableKey: FilterKey = FilterKey.of("table")

  /**
   * The keys a filter file may use depend on the mode: MultiAccount accepts all four keys,
   * MultiCatalog drops account, and any other mode accepts only schema and table.
   */
  def parser(connectorMode: ConnectorMode): FilterParser =
    connectorMode match {
      case ConnectorMode.MultiAccount => FilterParser(accountKey, catalogKey, schemaKey, tableKey)
      case ConnectorMode.MultiCatalog => FilterParser(catalogKey, schemaKey, tableKey)
      case _ => FilterParser(schemaKey, tableKey)
    }

  def withAccountAndCatalog(filter: Filter, account: String, catalog: String): Filter =
    filter.withContext(FilterItem(accountKey -> FilterValue.text(account)))
          .withContext(FilterItem(catalogKey -> FilterValue.text(catalog)))

  def withCatalog(filter: Filter, catalog: String): Filter =
    filter.withContext(FilterItem(catalogKey -> FilterValue.text(catalog)))

  /**
   * Always and Never are answered directly. Otherwise only the catalog key is supplied, so the
   * filter is evaluated with just the catalog name known.
   */
  def catalogFilter(filter: Filter)(catalog: String): Boolean =
    filter match {
      case Filter.Always => true
      case Filter.Never => false
      case _ =>
        filter.matches(FilterItem(catalogKey -> FilterValue.text(catalog)))
    }

  /**
   * An absent account or catalog is passed as an unset value rather than left out. extra is merged
   * first, so a standard key in extra is overridden by the value taken from tableRef.
   */
  def tableRefFilter(filter: Filter, tableRef: TableRef, extra: Map[FilterKey, FilterValue] = Map.empty): Boolean = {
    filter match {
      case Filter.Always => true
      case Filter.Never => false
      case _ =>
        filter.matches(new FilterItem(
          extra ++ Map(
            accountKey -> tableRef.account.map(FilterValue.text).getOrElse(FilterValue.unset),
            catalogKey -> tableRef.catalog.map(FilterValue.text).getOrElse(FilterValue.unset),
            schemaKey -> FilterValue.text(tableRef.schema),
            tableKey -> FilterValue.text(tableRef.table),
          )))
    }
  }

  def tableInventoryFilter(filter: Filter)(detail: TableInventoryInfo): Boolean =
    tableRefFilter(filter, detail.ref, detail.extra)

  def tableDetailFilter[A](filter: Filter)(detail: TableDetail[A]): Boolean =
    tableRefFilter(filter, detail.ref, detail.extra)

  /**
    * Build a filter based on the value of the filter file path in the connector config.
    */
  def fromConfig(config: PropertyValues, connectorMode: ConnectorMode): Try[Filter] =
    // With no filter file configured the result is Success(Filter.Always). A file that cannot be
    // read or parsed yields a Failure instead.
    config.apply(FilterConfiguration.filterConf).map { filterConfig =>
      FileConfiguration.readString(filterConfig).flatMap(fc => parser(connectorMode).parse(fc))
    }.getOrElse(Success(Filter.Always))

  /**
   * Example: includes [Exact("a")] with excludes [SqlPattern("tmp_%")] gives and(isEqualTo(key,
   * "a"), not(glob(key, "tmp?*"))).
   */
  def from(key: FilterKey, includes: Seq[NameFilter], excludes: Seq[NameFilter]): Filter = {

    // reduce fails on an empty sequence, so this is only called on a sequence that the match below
    // has found non-empty.
    def fromNameFilterSeq(nameFilterSeq: Seq[NameFilter]) =
      nameFilterSeq.map {
        case NameFilter.Exact(value) => Filter.isEqualTo(key, value)
        // TODO handle the `escape` properly, we keep: % -> *  _ -> ?  and we must unescape: \% \_
        case NameFilter.SqlPattern(value) => Filter.glob(key, value.replace('_', '?').replace('%', '*'))
      }.reduce(Filter.or)

    (includes.isEmpty, excludes.isEmpty) match {
      // With no includes and no excludes, every name passes.
      case (true, true) => Filter.always
      case (false, true) => fromNameFilterSeq(includes)
      case (true, false) => Filter.not(fromNameFilterSeq(excludes))
      case (false, false) => Filter.and(fromNameFilterSeq(includes), Filter.not(fromNameFilterSeq(excludes)))
    }
  }

  def criteria(filter: Filter, config: JdbcCriteriaConfig, prefix: Option[String] = None, suffixe: Option[String] = None): JdbcCriteria = {
    // The column expression comes from config(key), which fails for a key absent from
    // keyExpression. With escaping on, '!' is declared as the LIKE escape character.
    def likeItKey(key: FilterKey) = s"${config(key)} like ?" + (if (config.likeHasEscape) " escape '!'" else "")

    // p and s are the wildcards placed around the literal. Example with escaping on:
    // likeItValue("a_b", "", "%") gives "a!_b%", so the underscore matches only itself.
    def likeItValue(value: String, p: String = "", s: String = "") =
      if (config.likeHasEscape)
        value.foldLeft(new StringBuilder().tap(_.append(p))) {
          case (sb, unsafe) if unsafe == '%' => sb.append('!').append('%')
          case (sb, unsafe) if unsafe == '_' => sb.append('!').append('_')
          case (sb, unsafe) if unsafe == '!' => sb.append('!').append('!')
          case (sb, safe) => sb.append(safe)
        }.tap(_.append(s)).toString()
      else
        p + value + s

    // Converts glob wildcards to LIKE: * becomes % and ? becomes _, while \* and \? keep the
    // literal characters. Example with escaping on: "ab*\*c_" gives "ab%*c!_". A backslash before
    // any other character is dropped.
    def likeItGlob(value: String) =
      if (config.likeHasEscape)
        value.foldLeft((new StringBuilder, false)) {
          case ((sb, false), '\\') => (sb, true)
          case ((sb, true), '\\') => (sb.append('\\'), false)

          case ((sb, false), '*') => (sb.append('%'), false)
          case ((sb, true), '*') => (sb.append('*'), false)

          case ((sb, false), '?') => (sb.append('_'), false)
          case ((sb, true), '?') => (sb.append('?'), false)

          case ((sb, _), '%') => (sb.append('!').append('%'), false)
          case ((sb, _), '_') => (sb.append('!').append('_'), false)
          case ((sb, _), '!') => (sb.append('!').append('!'), false)
          case ((sb, _), x) => (sb.append(x), false)
        }._1.toString()
      else
        // Without escaping, literal % and _ in the glob are copied unchanged.
        value.foldLeft((new StringBuilder, false)) {
          case ((sb, false), '\\') => (sb, true)
          case ((sb, true), '\\') => (sb.append('\\'), false)

          case ((sb, false), '*') => (sb.append('%'), false)
          case ((sb, true), '*') => (sb.append('*'), false)

          case ((sb, false), '?') => (sb.append('_'), false)
          case ((sb, true), '?') => (sb.append('?'), false)

          case ((sb, _), x) => (sb.append(x), false)
        }._1.toString()

    // positive is false under an odd number of Not.
    def crits(f: Filter, level: Int, positive: Boolean = true): JdbcCriteria = {
      f match {
        case Filter.Always =>
          // At the top level Always yields empty sql, so the caller adds no clause at all. When
          // nested, it renders "1 = 1" so the surrounding and/or stays valid.
          if (level == 0) JdbcCriteria.empty else JdbcCriteria("1 = 1", Vector.empty)
        case Filter.Never => JdbcCriteria("1 <> 1", Vector.empty)
        case Filter.IsNull(key) => JdbcCriteria(s"${config(key)} is null", Vector.empty)

        case Filter.IsEqualTo(key, value) => JdbcCriteria(s"${config(key)} = ?", Vector(value))
        case Filter.Starts(key, value) => JdbcCriteria(likeItKey(key), Vector(likeItValue(value, "", "%")))
        case Filter.Ends(key, value) => JdbcCriteria(likeItKey(key), Vector(likeItValue(value, "%", "")))
        case Filter.Contains(key, value) => JdbcCriteria(likeItKey(key), Vector(likeItValue(value, "%", "%")))
        case Filter.In(key, values) => JdbcCriteria(s"${config(key)} in (${values.toVector.map(_ => "?").mkString(", ")})", values.toVector)

        // Negated null and equality tests render directly as "is not null" and "<>" instead of
        // being wrapped in not (...).
        case Filter.Not(Filter.IsNull(key)) => JdbcCriteria(s"${config(key)} is not null", Vector.empty)
        case Filter.Not(Filter.IsEqualTo(key, value)) => JdbcCriteria(s"${config(key)} <> ?", Vector(value))

        case Filter.Not(f) =>
          val crit = crits(f, level + 1, !positive)
          JdbcCriteria(s"not (${crit.sql})", crit.values)

        case Filter.And(f1, f2) =>
          val crit1 = crits(f1, level + 1, positive)
          val crit2 = crits(f2, level + 1, positive)
          // Values are concatenated in the same order as the placeholders appear in the SQL, left
          // operand first.
          JdbcCriteria(s"(${crit1.sql}) and (${crit2.sql})", crit1.values ++ crit2.values)

        case Filter.Or(f1, f2) =>
          val crit1 = crits(f1, level + 1, positive)
          val crit2 = crits(f2, level + 1, positive)
          JdbcCriteria(s"(${crit1.sql}) or (${crit2.sql})", crit1.values ++ crit2.values)

        case Filter.MatchesGlob(key, rawPattern) => JdbcCriteria(likeItKey(key), Vector(likeItGlob(rawPattern)))

        // The default renderer accepts every value ("1 = 1"), so regex filters do not narrow the
        // query unless a regex renderer is supplied; under a Not it must then render "1 <> 1", or
        // the negation would drop every row. The in-memory filter applies the regex.
        case Filter.MatchesRegex(_, _) if !positive && (config.regex eq JdbcCriteriaConfig.anyValue) => JdbcCriteria("1 <> 1", Vector.empty)
        case Filter.MatchesRegex(key, pattern) => config.regex(config, key, pattern)
      }
    }

    // Example: prefix Some("where") with IsEqualTo(schemaKey, "x") gives "where (<schema expr> =
    // ?)" with values ["x"].
    crits(filter, 0)
      .map(sql => Vector(prefix, Some(s"($sql)"), suffixe).flatten.mkString(" "))
  }

  /**
   * JDBC parameter indexes are 1-based. firstIndex lets these values follow placeholders already
   * bound earlier in the statement.
   */
  def setCriteriaValues(statement: PreparedStatement, criteria: JdbcCriteria, firstIndex: Int = 1): Unit =
    criteria.values.zipWithIndex.foreach { case (value, idx) =>
      statement.setString(idx + firstIndex, value)
    }

}

final case class JdbcCriteria(sql: String, values: Seq[String]) {
  private[jdbc] def map(f: String => String): JdbcCriteria = {
    // Empty sql is returned unchanged, so a filter that accepts everything gets no prefix or
    // suffix added around it.
    if (sql.isEmpty) this else JdbcCriteria(f(sql), values)
  }
}

object JdbcCriteria {
  val empty: JdbcCriteria = JdbcCriteria("", Vector.empty)
}

final case class JdbcCriteriaConfig(keyExpression: Map[FilterKey, String],
                                    likeHasEscape: Boolean = true,
                                    regex: (JdbcCriteriaConfig, FilterKey, Pattern) => JdbcCriteria = JdbcCriteriaConfig.anyValue) {
  def apply(key: FilterKey): String = keyExpression(key)
}

object JdbcCriteriaConfig {
  /**
   * crits compares the regex renderer with this instance by reference. A renderer that behaves the
   * same but is a different object is not treated as the default.
   */
  val anyValue: (JdbcCriteriaConfig, FilterKey, Pattern) => JdbcCriteria = (_, _, _) => JdbcCriteria("1 = 1", Vector.empty)
}
