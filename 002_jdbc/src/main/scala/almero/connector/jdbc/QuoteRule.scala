/*
 * Wraps the quoteChars string; the companion's default holds one double-quote character.
 */
package almero.connector.jdbc

case class QuoteRule(quoteChars: String)

object QuoteRule {

  val default: QuoteRule = QuoteRule("\"")
}
