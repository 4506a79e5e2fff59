package almero.connector.jdbc

import almero.connector.jdbc.client.AutoCloseableIterator

/**
 * Streams one group per run of consecutive elements with the same ref; the input must be ordered
 * by ref. Each group keeps the extra of its first element.
 */
class GroupingByTableIterator[A](it: AutoCloseableIterator[TableDetail[A]]) extends AutoCloseableIterator[TableDetail[Seq[A]]] {
  private val rows = it.buffered

  override def hasNext: Boolean = rows.hasNext

  override def next(): TableDetail[Seq[A]] = {
    val first = rows.next()
    val details = Vector.newBuilder[A] += first.detail
    while (rows.hasNext && rows.head.ref == first.ref) details += rows.next().detail
    TableDetail(first.ref, details.result(), first.extra)
  }

  override def close(): Unit = it.close()
}
