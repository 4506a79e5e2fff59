/*
 * Pairs a referenced table with flags for whether it is selected or updated.
 */
package almero.connector.jdbc.sqlserver

import almero.connector.jdbc.TableRef

final case class StoredProcLink(referenced: TableRef, isSelected: Boolean, isUpdated: Boolean)
