package almero.connector.jdbc

import almero.connector.jdbc.client.AutoCloseableIterator

/**
 * Merges two iterators ordered by ref with the given ordering: one element per element of itA, with
 * its ref and extra. A matching element of itB is not consumed, so every element of the same table
 * in itA gets it; elements of itB for tables before the current one are skipped.
 */
class LeftJoiningByTableIterator[A, B, C](
    itA: AutoCloseableIterator[TableDetail[A]],
    itB: AutoCloseableIterator[TableDetail[B]],
    join: (A, Option[B]) => C
)(implicit ordering: Ordering[TableRef]) extends AutoCloseableIterator[TableDetail[C]] {
  private val bufferedB = itB.buffered

  override def hasNext: Boolean = itA.hasNext

  override def next(): TableDetail[C] = {
    val a = itA.next()
    while (bufferedB.hasNext && ordering.lt(bufferedB.head.ref, a.ref)) bufferedB.next()
    val b = Option.when(bufferedB.hasNext && ordering.equiv(bufferedB.head.ref, a.ref))(bufferedB.head.detail)
    TableDetail(a.ref, join(a.detail, b), a.extra)
  }

  override def close(): Unit = try itA.close() finally itB.close()
}
