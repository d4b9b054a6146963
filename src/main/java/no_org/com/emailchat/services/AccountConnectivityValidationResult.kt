/*
 * Carries the sent folder name found by a connectivity check, possibly null.
 */
package no_org.com.emailchat.services

data class AccountConnectivityValidationResult(
    val sentFolderName: String?
)
