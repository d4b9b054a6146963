/*
 * Sends raw MIME payloads and checks SMTP login for an account, trying each candidate port in turn
 * with Jakarta Mail. Both public methods run on the IO dispatcher and reject any auth scheme other
 * than SMTP_PASSWORD or XOAUTH2. For each port they build a fresh Session through buildSmtpConfig
 * and close the transport whether or not the attempt worked. validateConnectivity stops at the
 * first port that logs in and otherwise throws, while deliver returns a result whose disposition
 * is picked from substrings of the kept error's message. No state is shared between calls.
 */
package no_org.com.emailchat.services

import jakarta.mail.AuthenticationFailedException
import jakarta.mail.Session
import jakarta.mail.internet.AddressException
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.io.ByteArrayInputStream
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no_org.com.emailchat.models.AuthType
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.models.TransportAuthScheme

class SmtpClient {
    /**
     * Outcome classes assigned by deliver: only ACCEPTED means the server took the message, and
     * the rest come from an empty or malformed recipient list or from the final error text.
     */
    enum class SmtpDeliveryDisposition {
        ACCEPTED,
        RETRYABLE_FAILURE,
        AUTH_FAILURE,
        PERMANENT_FAILURE
    }

    /**
     * Everything deliver needs for one send: payload is parsed as a complete MIME message, while
     * envelopeRecipients, not the message headers, are the addresses handed to sendMessage.
     */
    data class SmtpDeliveryRequest(
        val accountHost: String,
        val accountPort: Int,
        val accountPortFallback: Int?,
        val accountPortOverride: Int?,
        val authScheme: TransportAuthScheme,
        val authUsername: String,
        val authCredential: String,
        val envelopeSender: String,
        val envelopeRecipients: List<String>,
        val payload: ByteArray
    )

    /**
     * cause holds the exception behind a failure and stays null for ACCEPTED and for the
     * empty-recipient case.
     */
    data class SmtpDeliveryResult(
        val disposition: SmtpDeliveryDisposition,
        val reason: String,
        val cause: Throwable? = null
    )

    /**
     * Proves the draft's SMTP settings and credential by logging in without sending anything; the
     * login name is loginUsername when set, else emailAddress, and the scheme check throws before
     * any connection is opened.
     */
    suspend fun validateConnectivity(draft: AuthSessionDraft) {
        return withContext(Dispatchers.IO) {
            validateSupportedScheme(draft.providerConfig.sendAuthScheme)

            var lastError: Exception? = null
            for (port in candidatePorts(draft.providerConfig)) {
                try {
                    val config = buildSmtpConfig(draft.providerConfig, port)
                    val transport = config.session.getTransport(config.protocol)
                    try {
                        transport.connect(
                            draft.providerConfig.smtpHost,
                            port,
                            draft.loginUsername ?: draft.emailAddress,
                            draft.transportCredential
                        )
                        // Returning from inside the try still runs the finally, so the transport
                        // is closed before success is reported.
                        return@withContext
                    } finally {
                        runCatching { transport.close() }
                    }
                } catch (error: Exception) {
                    // Every error overwrites the previous one here, so the thrown message
                    // describes the last port tried.
                    lastError = error
                }
            }

            // smtpPort is always in the candidate list, so at least one attempt runs and lastError
            // is set whenever this line is reached.
            throw AuthError.ValidationFailed(
                smtpConnectionErrorMessage(lastError ?: TransportError.ConnectionFailed())
            )
        }
    }

    /**
     * Empty recipients end early without connecting; otherwise each port gets connect, parse,
     * address and send, and any exception moves on to the next port. Example: a kept error '535
     * 5.7.8 Authentication failed' gives AUTH_FAILURE, '550 mailbox unavailable' gives
     * PERMANENT_FAILURE, and 'Connection refused' gives RETRYABLE_FAILURE with the reason 'SMTP
     * connection appears blocked by the network.'
     */
    suspend fun deliver(request: SmtpDeliveryRequest): SmtpDeliveryResult {
        return withContext(Dispatchers.IO) {
            validateSupportedScheme(request.authScheme)
            if (request.envelopeRecipients.isEmpty()) {
                return@withContext SmtpDeliveryResult(
                    disposition = SmtpDeliveryDisposition.PERMANENT_FAILURE,
                    reason = "No recipients provided."
                )
            }

            var lastError: Exception? = null
            val ports = candidatePorts(
                overridePort = request.accountPortOverride,
                smtpPort = request.accountPort,
                fallbackPort = request.accountPortFallback
            )
            for (port in ports) {
                try {
                    // Ad-hoc provider config carrying only the delivery account's SMTP settings
                    val providerConfig = ProviderConfig(
                        ProviderType.CUSTOM,
                        "delivery",
                        emptyList(),
                        "",
                        0,
                        request.accountHost,
                        request.accountPort,
                        request.accountPortFallback,
                        AuthType.APP_PASSWORD,
                        TransportAuthScheme.IMAP_PASSWORD,
                        request.authScheme,
                        true
                    )
                    // useTLS is always true in this config, so delivery on 465 uses smtps, on 587
                    // requires STARTTLS, and is plain on any other port.
                    val config = buildSmtpConfig(providerConfig, port)
                    val transport = config.session.getTransport(config.protocol)
                    try {
                        transport.connect(
                            request.accountHost,
                            port,
                            request.authUsername,
                            request.authCredential
                        )
                        // The payload is parsed with this port's session, and a parse failure
                        // lands in the outer catch just like a network error.
                        val message = MimeMessage(config.session, ByteArrayInputStream(request.payload))
                        // A malformed recipient is a permanent failure, so no other port is tried.
                        val addresses = try {
                            request.envelopeRecipients
                                .map { InternetAddress(it) }
                                .toTypedArray()
                        } catch (error: AddressException) {
                            return@withContext SmtpDeliveryResult(
                                disposition = SmtpDeliveryDisposition.PERMANENT_FAILURE,
                                reason = smtpConnectionErrorMessage(error),
                                cause = error
                            )
                        }
                        // A failure here, such as a server rejection, also falls to the outer
                        // catch, and the next port is tried with a new connection.
                        transport.sendMessage(message, addresses)
                        return@withContext SmtpDeliveryResult(
                            disposition = SmtpDeliveryDisposition.ACCEPTED,
                            reason = "Accepted"
                        )
                    } finally {
                        runCatching { transport.close() }
                    }
                } catch (error: Exception) {
                    // An authentication failure is kept; otherwise the error from the last port
                    // tried is kept for classification and the reason text.
                    if (lastError !is AuthenticationFailedException) {
                        lastError = error
                    }
                }
            }

            val finalError = lastError ?: TransportError.ConnectionFailed()
            // Matching is case-insensitive substring search over the whole message and the
            // branches are checked top to bottom, so a message containing both 'auth' and '550'
            // becomes AUTH_FAILURE.
            val normalized = lastError?.message.orEmpty().lowercase()
            val disposition = when {
                normalized.contains("auth") || normalized.contains("authentication") || normalized.contains("535") -> {
                    SmtpDeliveryDisposition.AUTH_FAILURE
                }

                normalized.contains("550") || normalized.contains("553") || normalized.contains("554") -> {
                    SmtpDeliveryDisposition.PERMANENT_FAILURE
                }

                normalized.contains("4") && normalized.contains("smtp") -> {
                    SmtpDeliveryDisposition.RETRYABLE_FAILURE
                }

                else -> SmtpDeliveryDisposition.RETRYABLE_FAILURE
            }
            SmtpDeliveryResult(
                disposition = disposition,
                reason = smtpConnectionErrorMessage(finalError),
                cause = lastError
            )
        }
    }

    /**
     * Both public methods call this first, so an unsupported scheme surfaces as a thrown
     * ProviderNotSupported, even from deliver, rather than as a result.
     */
    private fun validateSupportedScheme(authScheme: TransportAuthScheme) {
        if (authScheme != TransportAuthScheme.SMTP_PASSWORD && authScheme != TransportAuthScheme.XOAUTH2) {
            throw AuthError.ProviderNotSupported("SMTP validation does not support $authScheme authentication.")
        }
    }

    private fun candidatePorts(config: ProviderConfig): List<Int> {
        return candidatePorts(
            overridePort = null,
            smtpPort = config.smtpPort,
            fallbackPort = config.smtpPortFallback
        )
    }

    /**
     * Builds an ordered, duplicate-free list of override, then smtpPort, then fallback. Example:
     * override 587, smtpPort 587, fallback 465 gives [587, 465]. smtpPort is always included, so
     * the list is never empty.
     */
    private fun candidatePorts(
        overridePort: Int?,
        smtpPort: Int,
        fallbackPort: Int?
    ): List<Int> {
        val ports = mutableListOf<Int>()
        overridePort?.let(ports::add)
        if (smtpPort !in ports) {
            ports += smtpPort
        }
        if (fallbackPort != null && fallbackPort !in ports) {
            ports += fallbackPort
        }
        return ports
    }

    /**
     * Session.getInstance gives a new session on each call rather than a shared default one, so
     * properties set for one port do not carry into another attempt.
     */
    private fun buildSmtpConfig(
        providerConfig: ProviderConfig,
        port: Int
    ): SmtpSessionConfig {
        // With useTLS set, TLS applies on the ports where it is standard: 465 gives "smtps"
        // (implicit TLS) and 587 gives "smtp" with STARTTLS required. Any other port, such as a
        // local bridge on 1025, gives plain "smtp".
        val useTls = providerConfig.useTLS && (port == IMPLICIT_TLS_PORT || port == SUBMISSION_PORT)
        val useImplicitTls = providerConfig.useTLS && port == IMPLICIT_TLS_PORT
        val protocol = if (useImplicitTls) "smtps" else "smtp"
        val properties = Properties().apply {
            put("mail.transport.protocol", protocol)
            // Keys are namespaced by protocol, so an smtps session reads mail.smtps.* while the
            // STARTTLS keys below are only written under mail.smtp.
            put("mail.$protocol.host", providerConfig.smtpHost)
            put("mail.$protocol.port", port.toString())
            put("mail.$protocol.auth", "true")
            // The same 10-second limit covers connecting, reading and writing, which bounds how
            // long one port attempt can hang before the next is tried.
            put("mail.$protocol.connectiontimeout", SOCKET_TIMEOUT_MS.toString())
            put("mail.$protocol.timeout", SOCKET_TIMEOUT_MS.toString())
            put("mail.$protocol.writetimeout", SOCKET_TIMEOUT_MS.toString())
            put("mail.$protocol.ssl.checkserveridentity", "true")

            if (protocol == "smtp" && useTls) {
                put("mail.smtp.starttls.enable", "true")
                put("mail.smtp.starttls.required", "true")
            }

            // For XOAUTH2 the only mechanism offered is XOAUTH2, with LOGIN and PLAIN turned off,
            // so the credential given to connect is sent as an OAuth access token rather than as a
            // password.
            if (providerConfig.sendAuthScheme == TransportAuthScheme.XOAUTH2) {
                put("mail.$protocol.auth.mechanisms", "XOAUTH2")
                put("mail.$protocol.auth.xoauth2.disable", "false")
                put("mail.$protocol.auth.login.disable", "true")
                put("mail.$protocol.auth.plain.disable", "true")
            }
        }
        return SmtpSessionConfig(
            protocol = protocol,
            session = Session.getInstance(properties)
        )
    }

    /**
     * Messages that look like timeouts or unreachable hosts get one fixed sentence, and anything
     * else is echoed back, with the exception class name when the message is null. Example:
     * 'Connect timed out' gives the blocked-network sentence.
     */
    private fun smtpConnectionErrorMessage(error: Throwable): String {
        val normalized = error.message.orEmpty().lowercase()
        val isBlockedNetwork = listOf(
            "timeout",
            "timed out",
            "connection refused",
            "network is unreachable",
            "host is down",
            "no route to host"
        ).any(normalized::contains)

        return if (isBlockedNetwork) {
            "SMTP connection appears blocked by the network."
        } else {
            "SMTP connection failed: ${error.message ?: error::class.java.simpleName}"
        }
    }

    /**
     * Pairs the protocol name with its session so that getTransport asks for the same protocol the
     * properties were written under.
     */
    private data class SmtpSessionConfig(
        val protocol: String,
        val session: Session
    )

    private companion object {
        /**
         * Milliseconds, the unit Jakarta Mail expects for its timeout properties.
         */
        const val SOCKET_TIMEOUT_MS = 10_000
        const val IMPLICIT_TLS_PORT = 465
        const val SUBMISSION_PORT = 587
    }
}
