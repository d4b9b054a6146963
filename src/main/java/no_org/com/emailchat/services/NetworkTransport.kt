/*
 * Kinds of transport a network path may use together.
 */
package no_org.com.emailchat.services

enum class NetworkTransport {
    WIFI,
    CELLULAR,
    ETHERNET,
    VPN,
    OTHER
}
