package no_org.com.emailchat.services.exchange

/**
 * Property selection mode for `GetItem` requests.
 */
enum class EwsGetItemPropertyMode {
    FULL,
    COMPATIBILITY
}
