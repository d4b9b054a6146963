/*
 * Lists the Exchange Web Services base shapes, each with its wire string.
 */
package no_org.com.emailchat.services.exchange

enum class EwsBaseShape(val raw: String) {
    ID_ONLY("IdOnly"),
    DEFAULT("Default"),
    ALL_PROPERTIES("AllProperties"),
}
