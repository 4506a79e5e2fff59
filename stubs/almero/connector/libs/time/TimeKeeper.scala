// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.libs.time

import java.time.Instant

object TimeKeeper {
  def now(): Instant = Instant.now()
}
