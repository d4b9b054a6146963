/*
 * Lets callers read the latest network status snapshot synchronously.
 */
package no_org.com.emailchat.services

interface NetworkStatusProviding {
    val currentStatus: NetworkStatus
}
