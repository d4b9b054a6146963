package no_org.com.emailchat.services

/**
 * Immutable snapshot of one platform default network path.
 *
 * `isOnline` requires platform validation in addition to connectivity.
 */
data class NetworkStatus(
    val isConnected: Boolean,
    val isValidated: Boolean,
    val isMetered: Boolean,
    val transports: Set<NetworkTransport>
) {
    /**
     * Both flags must hold, so a connected but unvalidated path is not online.
     */
    val isOnline: Boolean get() = isConnected && isValidated
}
