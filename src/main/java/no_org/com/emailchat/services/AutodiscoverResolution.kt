package no_org.com.emailchat.services

/**
 * Visible only in this file; autodiscover yields an endpoint or a redirect.
 */
private sealed class AutodiscoverResolution {
    data class EwsUrl(val url: String) : AutodiscoverResolution()
    data class RedirectUrl(val url: String) : AutodiscoverResolution()
    data class RedirectAddress(val email: String) : AutodiscoverResolution()
}
