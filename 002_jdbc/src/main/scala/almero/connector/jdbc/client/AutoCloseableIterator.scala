/*
 * Pairs an Iterator with a close callback so that releasing the resource follows derived
 * iterators: filter and map rewrap with the source's close, while toVector and toSeq collect every
 * element and then close.
 */
package almero.connector.jdbc.client

import scala.util.chaining.scalaUtilChainingOps

/** An Iterator with an additional close() method to manage resource
 *  closure.
 */
trait AutoCloseableIterator[+A] extends Iterator[A] with AutoCloseable {
  self =>

  /**
   * Closing the filtered or mapped wrapper calls this iterator's close, so the underlying resource
   * is still released.
   */
  override def filter(p: A => Boolean): AutoCloseableIterator[A] =
    AutoCloseableIterator(super.filter(p))(self.close)

  override def map[B](f: A => B): AutoCloseableIterator[B] =
    AutoCloseableIterator(super.map(f))(self.close)

  /**
   * Close runs only after the whole collection has been built.
   */
  override def toVector: Vector[A] =
    super.toVector.tap(_ => self.close())

  override def toSeq: Seq[A] =
    super.toSeq.tap(_ => self.close())
}

object AutoCloseableIterator {

  def empty: AutoCloseableIterator[Nothing] =
    AutoCloseableIterator(Iterator.empty)(() => ())

  def empty(onClose: () => Unit): AutoCloseableIterator[Nothing] =
    AutoCloseableIterator(Iterator.empty)(onClose)

  /**
   * Close does nothing here.
   */
  def just[A](it: Iterator[A]): AutoCloseableIterator[A] =
    AutoCloseableIterator(it)(() => ())

  def apply[A](it: Iterator[A])(onClose: () => Unit): AutoCloseableIterator[A] =
    new AutoCloseableIterator[A] {
      override def hasNext: Boolean = it.hasNext

      override def next(): A = it.next()

      override def close(): Unit = onClose()
    }
}
