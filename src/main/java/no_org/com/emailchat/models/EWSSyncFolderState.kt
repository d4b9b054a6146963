/*
 * Names one folder by id and display name, with a nullable sync state token.
 */
package no_org.com.emailchat.models

data class EWSSyncFolderState(
    val folderId: String,
    val displayName: String,
    val syncStateToken: String?
)
