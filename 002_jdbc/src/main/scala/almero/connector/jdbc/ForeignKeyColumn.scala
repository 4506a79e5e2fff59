package almero.connector.jdbc

/**
 * A class the represent information about a foreign key on a foreign table.
 *
 * @param targetTable the foreign table reference.
 * @param sourceField the name of the field used by the key.
 * @param targetField the name of the field used by the targeted table.
 * @param idx         the sequence number of the foreign key.
 * @param name        the database name the foreign key. (Optional)
 */
case class ForeignKeyColumn(targetTable: TableRef, sourceField: String, targetField: String, idx: Int, name: Option[String] = None)
