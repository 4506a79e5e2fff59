package almero.connector.jdbc.snowflake.lineage.snowpipe

object IngestedFile {

  // snowflake stage location starts with a prefix like 's3://'
  // we will remove the prefix.
  private val stageLocationPattern = raw"^[^:/]*://(.*)".r
  private val fileSeparator = "/"

}

final case class IngestedFile(stageLocation: String, fileName: String) {
  import IngestedFile._

  def filePathSegments: Seq[String] = ((stageLocation match {
    case stageLocationPattern(location) => location // we found a prefix, let's remove it
    case _                              => stageLocation
  }) ++ fileName).split(fileSeparator)
}
