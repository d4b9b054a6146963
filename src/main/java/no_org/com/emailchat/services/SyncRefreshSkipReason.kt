/*
 * Reasons a refresh request ends as Skipped instead of running.
 */
package no_org.com.emailchat.services

enum class SyncRefreshSkipReason {
    COOLDOWN,
    WATCH_ALREADY_ACTIVE,
    COALESCED,
    CANCELLED
}
