/*
 * Turns an email address, plus optional manual connection settings, into a resolved account
 * profile that says which server family, transports, hosts, ports and auth schemes to use.
 * bootstrap tries each source in a fixed order: a manual EWS endpoint, then a statically known
 * provider, then Exchange endpoint discovery, then a generic IMAP/SMTP profile. The Exchange path
 * gets its candidate endpoints from the manual URL or the autodiscover client. It probes each
 * endpoint's EWS capabilities, lets the selector choose an auth scheme, and stamps the result with
 * the injected clock. Some Exchange outcomes end the whole bootstrap with an AuthError rather than
 * falling through to the next source.
 */
package no_org.com.emailchat.services

import android.util.Log
import java.time.Clock
import no_org.com.emailchat.models.ExchangeBootstrapMetadata
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.models.ReceiveTransportType
import no_org.com.emailchat.models.SendTransportType
import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.models.TransportAuthScheme
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds no mutable state, so each bootstrap call works only from its arguments and the injected
 * collaborators, and the clock can be replaced to get a fixed validatedAt.
 */
class AccountBootstrapper(
    private val providerDetector: ProviderDetector,
    private val autodiscoverClient: ExchangeAutodiscoverClientLike,
    private val ewsProbe: EwsCapabilityProbeLike,
    private val authSchemeSelector: ExchangeAuthSchemeSelectorLike,
    private val clock: Clock = Clock.systemUTC()
) {
    companion object {
        private const val TAG = "EmailChatAuth"
    }

    /**
     * Returns the first source that yields a profile. The IMAP/SMTP fallback at the end always
     * returns, so callers only ever get a result or an exception.
     */
    suspend fun bootstrap(
        email: String,
        manualOverrides: ManualConnectionOverrides? = null
    ): AccountBootstrapResult {
        Log.d(TAG, "Bootstrap started email=$email hasManualOverrides=${manualOverrides != null}")
        // A blank or whitespace-only override counts as no override, so it never reaches the
        // Exchange path as an empty URL.
        val manualEws = manualOverrides?.ewsEndpointUrl?.trim().orEmpty()
        if (manualEws.isNotEmpty()) {
            Log.d(TAG, "Manual EWS override detected ewsUrl=$manualEws")
            // With a manual URL, the only candidate is MANUAL, a non-heuristic source. The call
            // therefore returns a profile or throws, and execution never continues to provider
            // detection.
            bootstrapExchangeProfile(email, manualOverrides)?.let { return it }
        }

        // Reached only without a manual EWS URL. Each manual host, port or username replaces the
        // provider value field by field, while the SMTP fallback port, TLS flag and auth schemes
        // always come from the provider.
        val provider = providerDetector.detect(email)
        if (provider != null) {
            Log.d(TAG, "Static provider matched provider=${provider.displayName}")
            return AccountBootstrapResult(
                profile = ResolvedAccountProfile(
                    providerType = provider.providerType,
                    displayName = provider.displayName,
                    serverFamily = ServerFamily.STANDARD_MAIL,
                    receiveTransport = ReceiveTransportType.IMAP,
                    sendTransport = SendTransportType.SMTP,
                    receiveAuthScheme = provider.receiveAuthScheme,
                    sendAuthScheme = provider.sendAuthScheme,
                    imapHost = manualOverrides?.imapHost ?: provider.imapHost,
                    imapPort = manualOverrides?.imapPort ?: provider.imapPort,
                    smtpHost = manualOverrides?.smtpHost ?: provider.smtpHost,
                    smtpPort = manualOverrides?.smtpPort ?: provider.smtpPort,
                    smtpPortFallback = provider.smtpPortFallback,
                    loginUsernameHint = manualOverrides?.loginUsername,
                    useTls = provider.useTLS
                )
            )
        }

        Log.d(TAG, "Trying Exchange autodiscover email=$email")
        // Candidates here come from autodiscover. A null result means no discovered endpoint was
        // seen and no heuristic guess succeeded, so the generic profile below is used.
        bootstrapExchangeProfile(email, manualOverrides)?.let { return it }

        Log.d(TAG, "Falling back to custom IMAP/SMTP profile email=$email")
        // Without overrides, the hosts are empty strings and the ports default to 993 for IMAP and
        // 587 for SMTP.
        return AccountBootstrapResult(
            profile = ResolvedAccountProfile(
                providerType = ProviderType.CUSTOM,
                displayName = "Custom",
                serverFamily = ServerFamily.STANDARD_MAIL,
                receiveTransport = ReceiveTransportType.IMAP,
                sendTransport = SendTransportType.SMTP,
                receiveAuthScheme = TransportAuthScheme.IMAP_PASSWORD,
                sendAuthScheme = TransportAuthScheme.SMTP_PASSWORD,
                imapHost = manualOverrides?.imapHost ?: "",
                imapPort = manualOverrides?.imapPort ?: 993,
                smtpHost = manualOverrides?.smtpHost ?: "",
                smtpPort = manualOverrides?.smtpPort ?: 587,
                smtpPortFallback = null,
                loginUsernameHint = manualOverrides?.loginUsername,
                useTls = true
            )
        )
    }

    private suspend fun bootstrapExchangeProfile(
        email: String,
        manualOverrides: ManualConnectionOverrides?
    ): AccountBootstrapResult? {
        // Autodiscover failures are rethrown as ExchangeBootstrapIncomplete, so bootstrap stops
        // here instead of falling back to IMAP.
        val candidates = try {
            exchangeEndpointCandidates(email, manualOverrides)
        } catch (failed: AuthError.AutodiscoverFailed) {
            throw AuthError.ExchangeBootstrapIncomplete(
                "Exchange autodiscover signaled a failure: ${failed.reason}"
            )
        }

        Log.d(TAG, "Exchange candidates resolved count=${candidates.size}")
        // These two values decide what happens after the loop. They let a failed discovered
        // endpoint stop both later heuristic guesses and the null return.
        var sawNonHeuristicCandidate = false
        var lastProbeError: Exception? = null

        for (candidate in candidates) {
            if (candidate.source != ExchangeEndpointSource.HEURISTIC) {
                sawNonHeuristicCandidate = true
            }

            // A heuristic guess is not trusted once a discovered endpoint has failed to probe.
            if (candidate.source == ExchangeEndpointSource.HEURISTIC && lastProbeError != null) {
                continue
            }

            // Only the probe itself is treated as a recoverable per-candidate failure.
            val authSchemes = try {
                ewsProbe.probe(candidate.ewsUrl)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Log.w(
                    TAG,
                    "EWS capability probe failed source=${candidate.source} ewsUrl=${candidate.ewsUrl}",
                    error
                )
                // Heuristic failures are ignored. For example, with candidates [discovered A
                // fails, heuristic B], B is skipped and the loop ends by throwing with A's
                // message.
                if (candidate.source != ExchangeEndpointSource.HEURISTIC) {
                    lastProbeError = error
                }
                continue
            }

            // An endpoint that answers with no schemes is skipped but not recorded as an error, so
            // later heuristic candidates may still be tried.
            if (authSchemes.isEmpty()) {
                Log.d(
                    TAG,
                    "EWS probe returned no auth schemes source=${candidate.source} ewsUrl=${candidate.ewsUrl}"
                )
                continue
            }

            // Unlike probe failures, a null selection or an OAuth choice aborts the whole
            // bootstrap at once, without trying the remaining candidates.
            val selectedScheme = authSchemeSelector.selectBestScheme(authSchemes)
                ?: throw AuthError.ExchangeBootstrapIncomplete(
                    "No usable EWS authentication scheme was selected."
                )
            if (selectedScheme == TransportAuthScheme.EWS_OAUTH) {
                throw AuthError.ExchangeOAuthNotSupported()
            }

            Log.d(
                TAG,
                "Exchange endpoint resolved source=${candidate.source} scheme=$selectedScheme ewsUrl=${candidate.ewsUrl}"
            )
            // The one selected scheme is used for both receiving and sending. The IMAP/SMTP fields
            // still carry the overrides or defaults.
            return AccountBootstrapResult(
                profile = ResolvedAccountProfile(
                    providerType = ProviderType.CUSTOM,
                    displayName = exchangeDisplayName(email),
                    serverFamily = ServerFamily.EXCHANGE,
                    receiveTransport = ReceiveTransportType.EWS,
                    sendTransport = SendTransportType.EWS,
                    receiveAuthScheme = selectedScheme,
                    sendAuthScheme = selectedScheme,
                    imapHost = manualOverrides?.imapHost ?: "",
                    imapPort = manualOverrides?.imapPort ?: 993,
                    smtpHost = manualOverrides?.smtpHost ?: "",
                    smtpPort = manualOverrides?.smtpPort ?: 587,
                    smtpPortFallback = null,
                    ewsEndpointUrl = candidate.ewsUrl,
                    autodiscoverEndpointUrl = candidate.autodiscoverUrl,
                    loginUsernameHint = manualOverrides?.loginUsername,
                    useTls = true
                ),
                exchangeMetadata = ExchangeBootstrapMetadata(
                    autodiscoverUrl = candidate.autodiscoverUrl,
                    ewsUrl = candidate.ewsUrl,
                    advertisedAuthSchemes = authSchemes.map { it.name },
                    selectedAuthScheme = selectedScheme,
                    loginUsernameHint = manualOverrides?.loginUsername,
                    exchangeServerVersionHint = null,
                    validatedAt = clock.instant()
                )
            )
        }

        // A non-heuristic candidate that never produced a profile always ends in an exception. It
        // carries the last recorded probe message, or says probing did not complete when every
        // such endpoint only returned empty schemes.
        if (sawNonHeuristicCandidate) {
            lastProbeError?.let { error ->
                throw AuthError.ExchangeBootstrapIncomplete(
                    "Exchange was detected, but endpoint probing failed: ${error.message ?: error::class.java.simpleName}"
                )
            }
            throw AuthError.ExchangeBootstrapIncomplete(
                "Exchange was detected, but endpoint probing did not complete."
            )
        }

        // Only reached when every candidate was heuristic, or there were none, which tells
        // bootstrap to use its generic fallback.
        return null
    }

    private suspend fun exchangeEndpointCandidates(
        email: String,
        manualOverrides: ManualConnectionOverrides?
    ): List<ExchangeEndpointCandidate> {
        // A manual EWS URL replaces autodiscover entirely, so the resolver is never called in that
        // case.
        val manualEws = manualOverrides?.ewsEndpointUrl?.trim()
        if (!manualEws.isNullOrEmpty()) {
            return listOf(
                ExchangeEndpointCandidate(
                    ewsUrl = normalizedManualEwsUrl(manualEws),
                    source = ExchangeEndpointSource.MANUAL
                )
            )
        }
        return autodiscoverClient.resolveEndpoints(email)
    }

    private fun normalizedManualEwsUrl(raw: String): String {
        val absolute = if (raw.startsWith("http://", ignoreCase = true) ||
            raw.startsWith("https://", ignoreCase = true)
        ) {
            raw
        } else {
            "https://$raw"
        }
        val parsed = absolute.toHttpUrlOrNull()
        return if (parsed != null && parsed.encodedPath == "/") {
            parsed.newBuilder()
                .encodedPath("/EWS/Exchange.asmx")
                .build()
                .toString()
        } else {
            absolute
        }
    }

    private fun exchangeDisplayName(email: String): String {
        val domain = email.substringAfter('@', "")
            .trim()
            .lowercase()
        return if (domain.isEmpty()) "Exchange" else "Exchange ($domain)"
    }
}
