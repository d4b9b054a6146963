/*
 * Checks that an Exchange account draft can reach its mailbox by POSTing a single SOAP GetFolder
 * request for the inbox to the profile's EWS endpoint. validateConnectivity switches to the IO
 * dispatcher and requires a non-blank endpoint. It then hands off to executeProbeRequest, which
 * checks the credential material against the receive auth scheme before attaching Basic, Bearer or
 * NTLM authentication. The status and body come back as a pair: a 2xx passes only if
 * bodyIndicatesSuccess finds a success marker, 401/403 becomes a credential rejection, and any
 * other status becomes a server rejection.
 */
package no_org.com.emailchat.services

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no_org.com.emailchat.models.TransportAuthScheme
import no_org.com.emailchat.services.exchange.ntlm.NtCredentialIdentity
import no_org.com.emailchat.services.exchange.ntlm.NtlmAuthenticator

import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ExchangeEwsAccountConnectivityValidator(
    private val httpClient: OkHttpClient,
) : AccountConnectivityValidator {

    /**
     * Sent unchanged on every probe: a GetFolder for the distinguished inbox with IdOnly shape, so
     * passing requires real mailbox access, not just a reachable host.
     */
    private val inboxProbeEnvelope = """
        <?xml version="1.0" encoding="utf-8"?>
        <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"
                       xmlns:t="http://schemas.microsoft.com/exchange/services/2006/types"
                       xmlns:m="http://schemas.microsoft.com/exchange/services/2006/messages">
          <soap:Body>
            <m:GetFolder>
              <m:FolderShape>
                <t:BaseShape>IdOnly</t:BaseShape>
              </m:FolderShape>
              <m:FolderIds>
                <t:DistinguishedFolderId Id="inbox"/>
              </m:FolderIds>
            </m:GetFolder>
          </soap:Body>
        </soap:Envelope>
    """.trimIndent()

    override suspend fun validateConnectivity(
        draft: AuthSessionDraft,
    ): AccountConnectivityValidationResult = withContext(Dispatchers.IO) {
        // Trimming makes a whitespace-only URL count as missing, the same as null.
        val endpoint = draft.resolvedProfile.ewsEndpointUrl?.trim()
        if (endpoint.isNullOrEmpty()) {
            throw AuthError.ExchangeBootstrapIncomplete("Missing EWS endpoint.")
        }

        // The blocking execute() call runs inside withContext(Dispatchers.IO), so it stays off the
        // caller's thread.
        val (statusCode, responseBody) = executeProbeRequest(endpoint, draft)
        when (statusCode) {
            in 200..299 -> {
                // A 2xx status alone is not trusted; a 200 whose body lacks every success marker,
                // including an empty body, is still rejected.
                if (!bodyIndicatesSuccess(responseBody)) {
                    throw AuthError.ServerRejected("EWS mailbox access probe did not return a success response.")
                }
            }
            401, 403 -> throw AuthError.ValidationFailed("EWS credential rejected.")
            else -> throw AuthError.ServerRejected("EWS validation failed with HTTP $statusCode.")
        }

        // The EWS probe never looks up a sent folder, so none is reported.
        AccountConnectivityValidationResult(
            sentFolderName = null,
        )
    }

    internal fun executeProbeRequest(endpoint: String, draft: AuthSessionDraft): Pair<Int, String> {
        // Runs before any request is built, so a scheme/material mismatch fails without network
        // traffic.
        validateCredentialMaterial(draft)
        // Falls back to the email address when no separate login name is set; for NTLM this is the
        // string parsed into an identity.
        val username = draft.loginUsername ?: draft.emailAddress
        val credentialValue = draft.transportCredential
        val requestBuilder = Request.Builder()
            .url(endpoint)
            .post(inboxProbeEnvelope.toRequestBody("text/xml; charset=utf-8".toMediaType()))
            .header("Content-Type", "text/xml; charset=utf-8")
            .header("Accept", "text/xml")
            .header("SOAPAction", "http://schemas.microsoft.com/exchange/services/2006/messages/GetFolder")

        // Derived from the shared client so its settings carry over, while the changes below
        // affect only the client built for this call.
        val clientBuilder = httpClient.newBuilder()
        when (draft.resolvedProfile.receiveAuthScheme) {
            TransportAuthScheme.EWS_BASIC -> {
                requestBuilder.header("Authorization", Credentials.basic(username, credentialValue))
            }
            TransportAuthScheme.EWS_OAUTH -> {
                requestBuilder.header("Authorization", "Bearer ${draft.transportCredential}")
            }
            TransportAuthScheme.EWS_NTLM -> {
                // An unparsable username is reported with the same message as an HTTP 401/403.
                val identity = NtCredentialIdentity.parse(username)
                    ?: throw AuthError.ValidationFailed("EWS credential rejected.")
                clientBuilder
                    .authenticator(NtlmAuthenticator(identity, credentialValue))
                    .connectionPool(ConnectionPool(1, 60, TimeUnit.SECONDS))
            }
            TransportAuthScheme.EWS_NEGOTIATE -> {
                throw AuthError.UnsupportedExchangeAuth(listOf(draft.resolvedProfile.receiveAuthScheme))
            }
            else -> throw AuthError.UnsupportedExchangeAuth(listOf(draft.resolvedProfile.receiveAuthScheme))
        }

        // use closes the response; a missing body becomes "", which bodyIndicatesSuccess then
        // treats as failure.
        return clientBuilder.build().newCall(requestBuilder.build()).execute().use { response ->
            Pair(response.code, response.body?.string() ?: "")
        }
    }

    private fun validateCredentialMaterial(draft: AuthSessionDraft) {
        when (draft.resolvedProfile.receiveAuthScheme) {
            TransportAuthScheme.EWS_BASIC,
            TransportAuthScheme.EWS_NTLM,
            -> {
                if (draft.credentialMaterial !is AuthCredentialMaterial.Password) {
                    throw AuthError.UnsupportedExchangeAuth(listOf(draft.resolvedProfile.receiveAuthScheme))
                }
            }
            TransportAuthScheme.EWS_OAUTH -> {
                if (draft.credentialMaterial !is AuthCredentialMaterial.OAuth) {
                    throw AuthError.UnsupportedExchangeAuth(listOf(draft.resolvedProfile.receiveAuthScheme))
                }
            }
            TransportAuthScheme.EWS_NEGOTIATE -> {
                throw AuthError.UnsupportedExchangeAuth(listOf(draft.resolvedProfile.receiveAuthScheme))
            }
            else -> Unit
        }
    }

    internal fun bodyIndicatesSuccess(body: String): Boolean {
        // Lowercasing makes matching case-insensitive, e.g. ResponseClass="Success" matches
        // responseclass="success".
        val normalized = body.lowercase(Locale.ROOT)
        return normalized.contains("responseclass=\"success\"") ||
            normalized.contains("<m:responsecode>noerror</m:responsecode>") ||
            normalized.contains("<responsecode>noerror</responsecode>")
    }
}
