/*
 * Finds which authentication schemes an EWS endpoint advertises by reading the WWW-Authenticate
 * headers of an unauthenticated request. probe sends a GET first, and a POST of an empty SOAP
 * envelope only when the GET yields no recognised scheme. Both requests go through probeSchemes,
 * which hands the headers to parseAuthSchemes. The work runs on the IO dispatcher because execute
 * blocks.
 */
package no_org.com.emailchat.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no_org.com.emailchat.models.TransportAuthScheme

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class EwsCapabilityProbe(
    private val httpClient: OkHttpClient,
) : EwsCapabilityProbeLike {
    override suspend fun probe(endpoint: String): List<TransportAuthScheme> = withContext(Dispatchers.IO) {
        val getSchemes = probeSchemes(
            endpoint = endpoint,
            body = null,
        )
        if (getSchemes.isNotEmpty()) {
            return@withContext getSchemes
        }
        // Nothing advertised on GET: retry with an empty SOAP envelope POST.
        probeSchemes(
            endpoint = endpoint,
            body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"/>",
        ).ifEmpty { emptyList() }
    }

    private fun probeSchemes(
        endpoint: String,
        body: String?,
    ): List<TransportAuthScheme> {
        val requestBuilder = Request.Builder()
            .url(endpoint)

        if (body != null) {
            requestBuilder.post(body.toRequestBody("text/xml; charset=utf-8".toMediaType()))
            requestBuilder.header("Content-Type", "text/xml; charset=utf-8")
            requestBuilder.header("Accept", "text/xml")
        } else {
            requestBuilder.get()
        }

        val request = requestBuilder.build()

        return httpClient.newCall(request).execute().use { response ->
            if (response.code >= 500) {
                throw AuthError.ServerRejected("EWS capability probe failed with HTTP ${response.code}.")
            }
            val headers = response.headers("WWW-Authenticate")
            parseAuthSchemes(headers)
        }
    }

    companion object {
        fun parseAuthSchemes(headerValues: List<String>): List<TransportAuthScheme> {
            // Joining every header value into one lowercase string makes matching case-insensitive
            // and lets separate headers count together, e.g. ["NTLM", "Negotiate"] becomes
            // "ntlm,negotiate".
            val normalized = headerValues.joinToString(",").lowercase()
            val schemes = mutableListOf<TransportAuthScheme>()

            // Matching is by substring, and the result follows this fixed order whatever the
            // header order, with each scheme at most once; "ntlm,negotiate" gives [EWS_NTLM,
            // EWS_NEGOTIATE].
            if (normalized.contains("ntlm")) schemes += TransportAuthScheme.EWS_NTLM
            if (normalized.contains("negotiate") || normalized.contains("kerberos")) {
                schemes += TransportAuthScheme.EWS_NEGOTIATE
            }
            if (normalized.contains("bearer")) schemes += TransportAuthScheme.EWS_OAUTH
            if (normalized.contains("basic")) schemes += TransportAuthScheme.EWS_BASIC

            return schemes
        }
    }
}
