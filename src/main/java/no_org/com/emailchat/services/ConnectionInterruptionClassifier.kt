/*
 * Reports whether an error means a lost connection: two transport failures and one sync failure
 * count, and anything else returns false.
 */
package no_org.com.emailchat.services

object ConnectionInterruptionClassifier {
    fun isConnectionInterruption(error: Throwable): Boolean = when (error) {
        is TransportError.ConnectionFailed, is TransportError.NotConnected -> true
        is SyncError.ConnectionFailed -> true
        else -> false
    }
}
