/*
 * Sealed type of two primary-key kinds, each with a name and a one-letter code, plus a parser from
 * the name.
 */
package almero.connector.jdbc.teradata

import java.util.Locale

import scala.util.{Failure, Success, Try}

sealed abstract class TeradataPrimaryKey(val name: String, val code: String)

object TeradataPrimaryKey {
  case object Key extends TeradataPrimaryKey("primary_key", "K")
  case object Index extends TeradataPrimaryKey("primary_index", "P")

  def parse(value: String): Try[TeradataPrimaryKey] =
    // Lowercasing with Locale.ROOT accepts any case, such as PRIMARY_KEY; the codes K and P fail.
    value.toLowerCase(Locale.ROOT) match {
      case "primary_key"   => Success(Key)
      case "primary_index" => Success(Index)
      case _ =>
        Failure(new IllegalArgumentException(s"Invalid primary key value (should be either primary_key or primary_index): '$value'"))
    }
}
