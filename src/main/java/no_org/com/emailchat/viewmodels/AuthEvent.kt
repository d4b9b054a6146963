package no_org.com.emailchat.viewmodels

import android.content.Intent

/**
 * One-shot events consumed by the UI, as opposed to persistent state.
 */
sealed interface AuthEvent {
    /** Launch the OAuth consent screen with the given [intent]. */
    data class LaunchOAuth(val intent: Intent) : AuthEvent
}
