/*
 * Path events that the coordinator derives from snapshot changes.
 */
package no_org.com.emailchat.services

enum class NetworkPathStatus {
    DISCONNECTED,
    CONNECTED,
    INTERFACE_CHANGED
}
