// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.libs.scala

import _root_.scala.util.Using

object functions {

  /** Runs `f` on the resource and closes it, returning what `f` returns; a failure is thrown. */
  final class ResourceUser[R <: AutoCloseable](resource: R) {
    def use[B](f: R => B): B = Using.resource(resource)(f)
  }

  /** The same as ResourceUser(resource).use(f). Preferred over Extensions.RichResource#use. */
  extension [R <: AutoCloseable](resource: R) def use[B](f: R => B): B = Using.resource(resource)(f)
}
