/*
 * Stages reported through sync progress callbacks, ending in COMPLETED or FAILED.
 */
package no_org.com.emailchat.services

enum class SyncPhase {
    NOT_STARTED,
    FETCHING_FOLDERS,
    SYNCING_MESSAGES,
    REIDENTIFYING_GROUPS,
    COMPLETED,
    FAILED
}
