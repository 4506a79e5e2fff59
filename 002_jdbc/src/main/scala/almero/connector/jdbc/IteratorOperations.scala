package almero.connector.jdbc

import almero.connector.jdbc.client.AutoCloseableIterator

object IteratorOperations {

  /**
   * Value classes add these operations to iterators and sequences without an explicit wrapper at
   * call sites.
   */
  @SuppressWarnings(Array("org.wartremover.warts.NonUnitStatements"))
  final implicit class RichAutoCloseableIterator[+A](val it: AutoCloseableIterator[TableDetail[A]]) extends AnyVal {

    /**
      * Groups consecutive elements of the same table in one element.
      * Input iterator must be ordered by [[TableDetail.ref]]
      *
      * @return A new iterator whose elements are the groups
      */
    def groupByTable(): AutoCloseableIterator[TableDetail[Seq[A]]] = new GroupingByTableIterator[A](it)

    /**
      * Joins the current iterator with another.
      *
      * Like a left join operation, the returned iterator has as much elements as the current iterator.
      *
      * @param itB  the iterator to join.
      * @param join join operator
      * @tparam B type of the source element to join
      * @tparam C type of the target element of the join
      * @return an iterator of joined elements.
      */
    def leftJoinByTable[B, C](
        itB: AutoCloseableIterator[TableDetail[B]]
    )(join: (A, Option[B]) => C)(implicit ordering: Ordering[TableRef]): AutoCloseableIterator[TableDetail[C]] =
      // The implicit Ordering[TableRef] in scope is handed on to the joining iterator. The result
      // keeps one element per element of this iterator, and the join receives None when itB has no
      // match.
      new LeftJoiningByTableIterator[A, B, C](it, itB, join)
  }

  /**
   * Lets an in-memory Seq stand where an AutoCloseableIterator is expected, for example as one
   * side of a join.
   */
  final implicit class RichSeq[+A](val it: Seq[A]) extends AnyVal {
    def closeableIterator: AutoCloseableIterator[A] = AutoCloseableIterator.just(it.iterator)
  }

}
