package no_org.com.emailchat.services.exchange.ntlm

import java.util.Base64
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers an HTTP 401 NTLM challenge: a bare `NTLM` offer gets the NEGOTIATE message, a CHALLENGE
 * gets the AUTHENTICATE message. NTLM signs in the connection, so the client must keep it alive
 * between the steps.
 */
class NtlmAuthenticator(
    private val identity: NtCredentialIdentity,
    private val password: String,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        val offers = response.headers("WWW-Authenticate")
            .map { it.trim() }
            .filter { it.equals("NTLM", ignoreCase = true) || it.startsWith("NTLM ", ignoreCase = true) }
        if (offers.isEmpty()) return null
        val sent = response.request.header("Authorization")
            ?.takeIf { it.startsWith("NTLM ", ignoreCase = true) }
            ?.let { decode(it.substring(5)) }
            ?.let { NtlmMessages.messageType(it) }
        val challenge = offers.firstNotNullOfOrNull { offer ->
            decode(offer.substring(4).trim())?.takeIf { NtlmMessages.messageType(it) == 2 }
        }
        val message = when {
            // The AUTHENTICATE message was refused: the credential is wrong, so give up.
            sent == 3 -> return null
            challenge != null && sent == 1 -> NtlmMessages.buildType3(
                NtlmMessages.parseType2(challenge),
                identity,
                password,
            )
            challenge == null && sent == null -> NtlmMessages.buildType1()
            // A bare offer after NEGOTIATE means the server dropped the handshake.
            else -> return null
        }
        return response.request.newBuilder()
            .header("Authorization", "NTLM " + Base64.getEncoder().encodeToString(message))
            .build()
    }

    private fun decode(token: String): ByteArray? =
        token.takeIf { it.isNotEmpty() }?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
}
