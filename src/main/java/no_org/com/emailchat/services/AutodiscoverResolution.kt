package no_org.com.emailchat.services

/**
 * Used by ExchangeAutodiscoverClient; autodiscover yields an endpoint or a redirect.
 */
internal sealed class AutodiscoverResolution {
    data class EwsUrl(val url: String) : AutodiscoverResolution()
    data class RedirectUrl(val url: String) : AutodiscoverResolution()
    data class RedirectAddress(val email: String) : AutodiscoverResolution()
}
