package no_org.com.emailchat.services

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no_org.com.emailchat.services.exchange.EwsXmlNode
import no_org.com.emailchat.services.exchange.EwsXmlTreeBuilder

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Plain-XML (POX) Exchange autodiscover. The request names the e-mail address, and the answer
 * gives the EWS URL or a redirect to another URL or address. Redirects, HTTP 3xx included, are
 * followed here because the shared client does not follow them.
 *
 * [autodiscoverUrlTemplates] are the URLs asked in turn, with `{domain}` standing for the domain
 * of the address.
 */
class ExchangeAutodiscoverClient(
    private val httpClient: OkHttpClient,
    private val autodiscoverUrlTemplates: List<String> = DEFAULT_AUTODISCOVER_URL_TEMPLATES,
) : ExchangeAutodiscoverClientLike {

    /**
     * The discovered endpoint comes first, then guesses from the domain. A server that answers
     * with an autodiscover error, or redirects too often, fails the whole lookup.
     */
    override suspend fun resolveEndpoints(email: String): List<ExchangeEndpointCandidate> =
        withContext(Dispatchers.IO) {
            val domain = domainOf(email) ?: throw AuthError.AutodiscoverFailed("No domain in $email.")
            val discovered = discover(email, urlsFor(domain), MAX_REDIRECTS)
            listOfNotNull(discovered) + HEURISTIC_EWS_URL_TEMPLATES.map { template ->
                ExchangeEndpointCandidate(
                    ewsUrl = template.replace("{domain}", domain),
                    source = ExchangeEndpointSource.HEURISTIC,
                )
            }
        }

    private fun discover(email: String, urls: List<String>, redirectsLeft: Int): ExchangeEndpointCandidate? {
        for (url in urls) {
            // An unreachable URL or an answer that is not autodiscover XML moves on to the next one.
            val resolution = try {
                ask(url, email)
            } catch (error: IOException) {
                null
            } ?: continue
            if (resolution !is AutodiscoverResolution.EwsUrl && redirectsLeft <= 0) {
                throw AuthError.AutodiscoverFailed("Too many redirects for $email.")
            }
            return when (resolution) {
                is AutodiscoverResolution.EwsUrl -> ExchangeEndpointCandidate(
                    ewsUrl = resolution.url,
                    autodiscoverUrl = url,
                    source = ExchangeEndpointSource.AUTODISCOVER,
                )
                is AutodiscoverResolution.RedirectUrl -> discover(email, listOf(resolution.url), redirectsLeft - 1) ?: continue
                is AutodiscoverResolution.RedirectAddress -> {
                    val domain = domainOf(resolution.email)
                        ?: throw AuthError.AutodiscoverFailed("Redirected to an address without a domain.")
                    discover(resolution.email, urlsFor(domain), redirectsLeft - 1)
                }
            }
        }
        return null
    }

    private fun ask(url: String, email: String): AutodiscoverResolution? {
        val request = Request.Builder()
            .url(url)
            .post(requestXml(email).toRequestBody("text/xml; charset=utf-8".toMediaType()))
            .header("Accept", "text/xml")
            .build()
        return httpClient.newCall(request).execute().use { response ->
            when {
                response.isRedirect -> response.header("Location")?.let { location ->
                    response.request.url.resolve(location)?.toString()
                }?.let { AutodiscoverResolution.RedirectUrl(it) }
                response.code == 200 -> parse(response.body?.bytes() ?: ByteArray(0))
                else -> null
            }
        }
    }

    private fun parse(body: ByteArray): AutodiscoverResolution? {
        val root = runCatching { EwsXmlTreeBuilder().apply { parse(body) }.root }.getOrNull()
            ?.takeIf { it.localName == "Autodiscover" }
            ?: return null
        root.firstDescendant("Error")?.let { error ->
            throw AuthError.AutodiscoverFailed(
                error.firstDescendant("Message")?.trimmedText?.takeIf { it.isNotEmpty() } ?: "Error response."
            )
        }
        val account = root.firstDescendant("Account") ?: return null
        return when (account.firstDescendant("Action")?.trimmedText?.lowercase()) {
            "redirecturl" -> account.text("RedirectUrl")?.let { AutodiscoverResolution.RedirectUrl(it) }
            "redirectaddr" -> account.text("RedirectAddr")?.let { AutodiscoverResolution.RedirectAddress(it) }
            else -> {
                // The internal (EXCH) protocol block is preferred over the external (EXPR) one.
                val protocols = account.children("Protocol")
                val ewsUrl = listOf("EXCH", "EXPR").firstNotNullOfOrNull { type ->
                    protocols.firstOrNull { it.text("Type") == type }?.text("EwsUrl")
                } ?: protocols.firstNotNullOfOrNull { it.text("EwsUrl") }
                ewsUrl?.let { AutodiscoverResolution.EwsUrl(it) }
            }
        }
    }

    private fun EwsXmlNode.text(localName: String): String? =
        firstDescendant(localName)?.trimmedText?.takeIf { it.isNotEmpty() }

    private fun urlsFor(domain: String): List<String> =
        autodiscoverUrlTemplates.map { it.replace("{domain}", domain) }

    private fun domainOf(email: String): String? =
        email.substringAfterLast('@', "").trim().lowercase().takeIf { it.isNotEmpty() }

    private fun requestXml(email: String): String {
        val escaped = email.trim()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        return """
<?xml version="1.0" encoding="utf-8"?>
<Autodiscover xmlns="http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006">
  <Request>
    <EMailAddress>$escaped</EMailAddress>
    <AcceptableResponseSchema>http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a</AcceptableResponseSchema>
  </Request>
</Autodiscover>
        """.trimIndent()
    }

    companion object {
        val DEFAULT_AUTODISCOVER_URL_TEMPLATES = listOf(
            "https://{domain}/autodiscover/autodiscover.xml",
            "https://autodiscover.{domain}/autodiscover/autodiscover.xml",
        )
        private val HEURISTIC_EWS_URL_TEMPLATES = listOf(
            "https://mail.{domain}/EWS/Exchange.asmx",
            "https://{domain}/EWS/Exchange.asmx",
        )
        private const val MAX_REDIRECTS = 10
    }
}
