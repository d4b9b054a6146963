/*
 * Suspending hook for asking the user to allow notifications.
 */
package no_org.com.emailchat.viewmodels

interface NotificationPermissionRequesting {
    suspend fun requestPermission()
}
