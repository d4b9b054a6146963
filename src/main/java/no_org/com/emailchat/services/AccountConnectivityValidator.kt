/*
 * Suspending contract that checks whether an AuthSessionDraft can connect and returns what it
 * found.
 */
package no_org.com.emailchat.services

interface AccountConnectivityValidator {
    suspend fun validateConnectivity(draft: AuthSessionDraft): AccountConnectivityValidationResult
}
