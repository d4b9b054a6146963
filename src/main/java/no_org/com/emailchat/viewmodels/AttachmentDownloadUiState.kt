package no_org.com.emailchat.viewmodels

/**
 * UI state for an attachment download: idle, in progress, or failed with a message.
 */
sealed class AttachmentDownloadUiState {
    data object Idle : AttachmentDownloadUiState()
    data object Downloading : AttachmentDownloadUiState()
    data class Error(val message: String) : AttachmentDownloadUiState()
}
