/*
 * Six states of the receiving connection, from disconnected through active or degraded to paused
 * or needing authentication.
 */
package no_org.com.emailchat.services

enum class ReceiveConnectionState {
    DISCONNECTED,
    ACTIVE,
    DEGRADED,
    BACKOFF_EXHAUSTED,
    PAUSED,
    AUTH_REQUIRED,
}
