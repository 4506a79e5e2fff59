/*
 * Hashes a string's UTF-8 bytes with SHA-256 or SHA-512 and returns the digest as URL-safe Base64
 * without padding, so the result contains no "+", "/" or "=" characters.
 */
package almero.connector.jdbc.util

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.util.Base64

object Hash {

  private val encoder: Base64.Encoder = Base64.getUrlEncoder.withoutPadding()

  def sha256(input: String): String =
    hash("SHA-256", input)

  def sha512(input: String): String =
    hash("SHA-512", input)

  private def hash(algo: String, input: String): String = {
    val bytes  = input.getBytes(UTF_8)
    val digest = MessageDigest.getInstance(algo).digest(bytes)
    val base64 = encoder.encode(digest)
    new String(base64, UTF_8)
  }
}
