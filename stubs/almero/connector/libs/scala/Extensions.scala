// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.libs.scala

import _root_.scala.util.{Failure, Success, Try, Using}

object Extensions {

  implicit class TryExtension[A](t: Try[A]) {
    /** Runs `pf` on a failure it is defined at; the result is `t` itself. */
    def onFailure(pf: PartialFunction[Throwable, Any]): Try[A] = { t.failed.foreach(pf.applyOrElse(_, (_: Throwable) => ())); t }

    /** Replaces a failure `pf` is defined at; other failures and successes pass unchanged. */
    def mapFailure(pf: PartialFunction[Throwable, Throwable]): Try[A] =
      t.recoverWith { case e if pf.isDefinedAt(e) => Failure(pf(e)) }

    def onSuccess(f: A => Any): Try[A] = { t.foreach(f); t }
  }

  implicit class OptionExtension[A](o: Option[A]) {
    def toTry: Try[A] = toTry(new NoSuchElementException("No value present"))
    def toTry(message: String): Try[A] = toTry(new NoSuchElementException(message))
    def toTry(error: Throwable): Try[A] = o.fold[Try[A]](Failure(error))(Success(_))
    def toTry(error: () => Throwable): Try[A] = toTry(error())
  }

  implicit class TraversableOnceTryExtension[A](tries: IterableOnce[Try[A]]) {
    /** All the values, or the first failure (later elements are then not read). */
    def sequence: Try[Seq[A]] = {
      val values = Vector.newBuilder[A]
      val it = tries.iterator
      while (it.hasNext) it.next() match {
        case Success(a) => values += a
        case Failure(e) => return Failure(e)
      }
      Success(values.result())
    }
  }

  implicit class RichResource[R <: AutoCloseable](resource: R) {
    /** Runs `f` and closes the resource; a failure of either is returned as a Failure. */
    def use[B](f: R => B): Try[B] = Using(resource)(f)
  }
}

/** An acknowledgement without a value. */
sealed abstract class Done
case object Done extends Done
