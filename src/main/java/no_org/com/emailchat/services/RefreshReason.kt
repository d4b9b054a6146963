/*
 * Sealed set of refresh causes, so a when over RefreshReason can be checked for exhaustiveness.
 */
package no_org.com.emailchat.services

sealed interface RefreshReason {
    data object Foreground : RefreshReason
    data object ReconnectCatchUp : RefreshReason
    data object AppResume : RefreshReason
    data object BackgroundRefresh : RefreshReason
    data object LivePoll : RefreshReason
    data object Manual : RefreshReason

    /**
     * The only variant that carries data, so its instances are compared by their mailbox.
     */
    data class IdleEvent(val mailbox: String) : RefreshReason

    data object SafetyStaleness : RefreshReason
}
