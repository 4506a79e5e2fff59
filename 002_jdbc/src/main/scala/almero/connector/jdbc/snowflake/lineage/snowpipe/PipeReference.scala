package almero.connector.jdbc.snowflake.lineage.snowpipe

/** Represents a Pipe's write destination as a data asset.
  *
  * @param account the account name in which this pipe's destination is stored.
  * @param catalog the database name in which this pipe's destination is stored.
  * @param schema the schema or table schema name in which this pipe's destination is stored.
  * @param name the name of this pipe's destination asset.
  */
final case class PipeReference(
    account: Option[String],
    catalog: String,
    schema: String,
    name: String
) {

  /** Returns the fully qualified name for this destination asset. It is rendered as {catalog}.{schema}.{name}. Each
    * parts are escaped as needed.
    *
    * @see escape
    */
  def qualifiedName: String =
    // The account is left out, so names differ only by catalog, schema and name. Example: catalog
    // "db", schema PUBLIC, name MY_T gives "db".PUBLIC.MY_T.
    Vector(escape(catalog), escape(schema), escape(name)).mkString(".")

  /** Escapes the identifier as needed.
    *
    * If the identifier is a plain unquoted identifier (an uppercase letter or '_' followed by uppercase letters,
    * numbers and the special characters '_' and '$'), it is returned unchanged. Otherwise it is wrapped in double
    * quotes, with any double quote inside it doubled.
    *
    * @param identifier the identifier to escape.
    * @return the escaped identifier
    */
  private def escape(identifier: String): String =
    identifier match {
      // An extractor pattern with no groups must match the whole identifier, so "MY_T" stays bare
      // but "My_T" or "A-B" gets quoted.
      case PipeReference.unquotedRegex() => identifier
      // An inner quote is doubled, so a"b becomes "a""b".
      case _                             => s""""${identifier.replace("\"", "\"\"")}"""" // SF escaping
    }
}

object PipeReference {
  private val unquotedRegex = """[A-Z_][A-Z0-9_$]*""".r
}
