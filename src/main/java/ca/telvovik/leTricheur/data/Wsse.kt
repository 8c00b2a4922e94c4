/*
 * Builds the values for a WSSE UsernameToken header. generateWsse makes a random hex nonce and a
 * UTC timestamp, hashes them with the token, and puts all the fields into one string.
 * generateAuthorization returns fixed header text.
 */
package ca.telvovik.leTricheur.data

import android.util.Base64
import ca.dorbevan.core.extension.now
import ca.dorbevan.core.extension.toString
import java.security.MessageDigest
import java.security.SecureRandom

object Wsse {
    private val secureRandom = SecureRandom()

    fun generateAuthorization(): String {
        return "Authorization profile=\"UsernameToken\""
    }

    fun generateWsse(username: String, token: String): String {
        // Sixteen hex characters. The digest uses this raw string, but the header carries its
        // Base64 form.
        val nonce = generateNonce(16)
        val created = now().toString("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC")
        val password = generatePassword(nonce, created, token)

        return "UsernameToken Username=\"$username\", PasswordDigest=\"$password\", Nonce=\"${nonce.base64()}\", Created=\"$created\""
    }

    private fun generateNonce(length: Int): String {
        val nonceChars = "0123456789abcdef"
        var result = ""
        for (i in 1..length) {
            result += nonceChars[secureRandom.nextInt(nonceChars.length)]
        }

        return result
    }

    private fun generatePassword(nonce: String, created: String, token: String): String {
        // Base64 of SHA-1 over nonce, created and token joined in that order. Changing the order
        // or the nonce encoding changes every digest.
        return (nonce + created + token).sha1().base64()
    }
}

private fun String.sha1(): ByteArray = MessageDigest.getInstance("SHA-1").digest(this.toByteArray())
private fun ByteArray.base64(): String = Base64.encodeToString(this, Base64.NO_WRAP)
private fun String.base64(): String = this.toByteArray().base64()
