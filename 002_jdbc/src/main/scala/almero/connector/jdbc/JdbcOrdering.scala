/*
 * Implicit orderings: table references by catalog, schema, then table; primary-key columns by
 * index, then field; foreign-key columns by target table, name, then index.
 */
package almero.connector.jdbc

object JdbcOrdering {
  implicit val tableRefOrdering: Ordering[TableRef] =
    Ordering.by[TableRef, Option[String]](_.catalog).orElseBy(_.schema).orElseBy(_.table)

  implicit val pkOrdering: Ordering[PrimaryKeyColumn] =
    Ordering.by[PrimaryKeyColumn, Int](_.idx).orElseBy(_.field)

  implicit val fkcOrdering: Ordering[ForeignKeyColumn] =
    Ordering
      .by[ForeignKeyColumn, TableRef](_.targetTable)
      .orElseBy(_.name)
      .orElseBy(_.idx)
}
