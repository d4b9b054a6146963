/*
 * Typed failures for attachment downloads; being sealed, they can be matched exhaustively in when
 * and thrown as exceptions.
 */
package no_org.com.emailchat.services

/**
 * getOrDownload in AttachmentResolving declares every case except AlreadyDownloaded.
 */
sealed class AttachmentDownloadError(message: String) : Exception(message) {
    class AlreadyDownloaded(path: String) : AttachmentDownloadError("Already downloaded at $path")
    class RemoteReferenceUnavailable : AttachmentDownloadError("Remote attachment reference unavailable")
    class CredentialUnavailable : AttachmentDownloadError("Transport credential unavailable")
    class FetchFailed(reason: String) : AttachmentDownloadError("Fetch failed: $reason")
}
