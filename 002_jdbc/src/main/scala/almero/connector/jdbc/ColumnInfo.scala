package almero.connector.jdbc

/**
 * A class that holds information about a column or attribute in a table or file.
 *
 * @param name        the column name
 * @param index       the position of the attribute in the table.
 * @param nativeType  the native type of the attribute. This is a string representation of a database type such as
 *                    BIGINT(10,0). This type contains information regarding precision, scale, ... It is however
 *                    a native type and such could not be compared to types coming from other database technology.
 * @param rawType     a raw type of the attribute. It contains only the raw database type. In the case of BIGINT(10,0)
 *                    it will contain only BIGINT.
 * @param description a description of the attribute found in the database.
 * @param nullable    true if the field should be nullable.
 * @param multivalued true if the attribute should be represented as a an array type.
 *
 */
case class ColumnInfo(name: String, index: Int, nativeType: String, rawType: Option[String] = None, description: Option[String] = None, nullable: Boolean = false, multivalued: Boolean = false)
