/*
 * Holds one sync checkpoint, either IMAP or EWS, under a single sealed type.
 */
package no_org.com.emailchat.models

/**
 * Provider-spezifischer Sync-State-Wrapper.
 */
sealed class AccountSyncState {
    data class Imap(val checkpoint: SyncCheckpoint) : AccountSyncState()
    data class Ews(val checkpoint: EWSSyncCheckpoint) : AccountSyncState()
}
