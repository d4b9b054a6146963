package no_org.com.emailchat.services

import java.io.IOException
import java.util.UUID

/**
 * Abstraction for resolving an attachment to a local file, downloading if necessary.
 */
interface AttachmentResolving {
    @Throws(
        IOException::class,
        AttachmentDownloadError.CredentialUnavailable::class,
        AttachmentDownloadError.FetchFailed::class,
        AttachmentDownloadError.RemoteReferenceUnavailable::class
    )
    suspend fun getOrDownload(attachmentId: UUID): MaterializedAttachment

    /** In-scope lookup; null if not materialized in this scope. */
    suspend fun materializedSync(attachmentId: UUID): MaterializedAttachment?
}
