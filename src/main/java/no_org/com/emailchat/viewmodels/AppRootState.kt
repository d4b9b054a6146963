/*
 * Top-level screen phases: loading, onboarding, or the main app.
 */
package no_org.com.emailchat.viewmodels

enum class AppRootState {
    LOADING,
    ONBOARDING,
    MAIN,
}
