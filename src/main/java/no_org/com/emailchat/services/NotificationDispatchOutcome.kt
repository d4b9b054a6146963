/*
 * Result of posting one notification; the pipeline sorts message ids by it.
 */
package no_org.com.emailchat.services

enum class NotificationDispatchOutcome {
    POSTED,
    SUPPRESSED,
    FAILED,
}
