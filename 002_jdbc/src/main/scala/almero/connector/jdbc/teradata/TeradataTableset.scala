/*
 * Sealed choice between two Teradata tablesets, each naming the view held in columnsView.
 */
package almero.connector.jdbc.teradata

sealed trait TeradataTableset {
  def columnsView: String
}

object TeradataTableset {
  case object Default extends TeradataTableset {
    override val columnsView: String = "DBC.ColumnsV"
  }

  case object QVCI extends TeradataTableset {
    override val columnsView: String = "DBC.ColumnsQV"
  }
}
