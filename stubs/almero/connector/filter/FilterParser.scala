// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.filter

import almero.connector.filter.Filter._

import java.util.regex.Pattern
import scala.util.Try

/*
 * Filter syntax. The text is one expression; line breaks count as spaces, '#' starts a comment
 * that runs to the end of the line, and an empty text filters nothing.
 *
 *   expr      := term ("or" term)*
 *   term      := factor ("and" factor)*
 *   factor    := "not" factor | "(" expr ")" | "always" | "never" | condition
 *   condition := KEY "is" ["not"] "null"
 *              | KEY ("=" | "!=") STRING
 *              | KEY ("starts" | "ends" | "contains") STRING
 *              | KEY "matches" STRING      glob: * any run, ? one character, \ makes the next literal
 *              | KEY "regex" STRING        Java regular expression that must match the whole value
 *              | KEY ["not"] "in" "(" STRING ("," STRING)* ")"
 *   STRING    := "..."   inside, \" is a quote and \\ a backslash; any other backslash is kept
 *
 * "not" binds tighter than "and", which binds tighter than "or". Keywords are case-insensitive.
 * KEY must be one of the keys given to the parser (case-sensitive). Example:
 *   schema = "public" and not table starts "tmp_" or table in ("a", "b") or catalog is null
 */
final class FilterParser(keys: FilterKey*) {

  def parse(text: String): Try[Filter] = Try(new Run(text).all())

  private final case class Token(text: String, quoted: Boolean, at: Int)

  private final class Run(text: String) {
    private val tokens = tokenize()
    private var i = 0

    private def fail(at: Int, message: String): Nothing = {
      val line = text.take(at).count(_ == '\n') + 1
      val column = at - text.lastIndexOf('\n', at - 1)
      throw new IllegalArgumentException(s"Filter syntax error at line $line, column $column: $message")
    }

    private def tokenize(): Vector[Token] = {
      val out = Vector.newBuilder[Token]
      var p = 0
      while (p < text.length) {
        val c = text(p)
        if (c.isWhitespace) p += 1
        else if (c == '#') { while (p < text.length && text(p) != '\n') p += 1 }
        else if (c == '"') {
          val sb = new StringBuilder
          var q = p + 1
          while (q < text.length && text(q) != '"') {
            if (text(q) == '\\' && q + 1 < text.length && "\"\\".contains(text(q + 1))) q += 1
            sb.append(text(q))
            q += 1
          }
          if (q >= text.length) fail(p, "unterminated string")
          out += Token(sb.toString, quoted = true, p)
          p = q + 1
        } else if (text.startsWith("!=", p)) { out += Token("!=", quoted = false, p); p += 2 }
        else if ("()=,".contains(c)) { out += Token(c.toString, quoted = false, p); p += 1 }
        else if (c.isLetterOrDigit || c == '_') {
          val q = text.indexWhere(ch => !(ch.isLetterOrDigit || ch == '_'), p) match { case -1 => text.length; case n => n }
          out += Token(text.substring(p, q), quoted = false, p)
          p = q
        } else fail(p, s"unexpected character '$c'")
      }
      out.result()
    }

    private def peek: Option[Token] = tokens.lift(i)
    private def here: Int = peek.fold(text.length)(_.at)

    /** Consumes the next token if it is the given keyword or symbol. */
    private def accept(word: String): Boolean =
      peek.exists(t => !t.quoted && t.text.equalsIgnoreCase(word)) && { i += 1; true }

    private def expect(word: String): Unit = if (!accept(word)) fail(here, s"'$word' expected")

    private def string(): String = peek match {
      case Some(t) if t.quoted => i += 1; t.text
      case _ => fail(here, "quoted string expected")
    }

    def all(): Filter =
      if (tokens.isEmpty) Always
      else {
        val f = expr()
        if (peek.nonEmpty) fail(here, s"unexpected '${peek.get.text}'")
        f
      }

    private def expr(): Filter = { var f = term(); while (accept("or")) f = Or(f, term()); f }

    private def term(): Filter = { var f = factor(); while (accept("and")) f = And(f, factor()); f }

    private def factor(): Filter =
      if (accept("not")) Not(factor())
      else if (accept("(")) { val f = expr(); expect(")"); f }
      else if (accept("always")) Always
      else if (accept("never")) Never
      else condition()

    private def condition(): Filter = {
      val at = here
      val key = peek.filterNot(_.quoted).flatMap(t => keys.find(_.name == t.text))
        .getOrElse(fail(at, s"a key expected, one of ${keys.mkString(", ")}"))
      i += 1
      if (accept("is")) { val negated = accept("not"); expect("null"); negate(negated, IsNull(key)) }
      else if (accept("=")) IsEqualTo(key, string())
      else if (accept("!=")) Not(IsEqualTo(key, string()))
      else if (accept("starts")) Starts(key, string())
      else if (accept("ends")) Ends(key, string())
      else if (accept("contains")) Contains(key, string())
      else if (accept("matches")) MatchesGlob(key, string())
      else if (accept("regex")) {
        val p = here
        val regex = string()
        MatchesRegex(key, Try(Pattern.compile(regex)).getOrElse(fail(p, s"invalid regular expression '$regex'")))
      } else {
        val negated = accept("not")
        if (!accept("in")) fail(here, if (negated) "'in' expected" else "an operator expected: is, =, !=, starts, ends, contains, matches, regex or in")
        expect("(")
        val values = Vector.newBuilder[String] += string()
        while (accept(",")) values += string()
        expect(")")
        negate(negated, In(key, values.result().toSet))
      }
    }

    private def negate(negated: Boolean, f: Filter): Filter = if (negated) Not(f) else f
  }
}
