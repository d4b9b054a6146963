/*
 * Enumerates actions on a watch session: doing nothing, or suspending, resuming or restarting it.
 */
package no_org.com.emailchat.services

enum class ReachabilityAction {
    NONE,
    SUSPEND_WATCH_SESSION,
    RESUME_WATCH_SESSION,
    RESTART_WATCH_SESSION,
}
