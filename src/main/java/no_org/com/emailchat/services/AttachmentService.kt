/*
 * Fetches attachment bytes from a remote mailbox over IMAP or EWS, writes them to a local cache
 * file and records the result. getOrDownload first returns the stored entity if its file is
 * already on disk; otherwise it follows the links from attachment to message, account and
 * credential to build a download request. downloadAttachment picks the transport from the remote
 * reference type. Both transport paths end in persistDownloadedAttachment, and afterwards
 * getOrDownload upserts the entity as downloaded. The optional constructor dependencies are needed
 * only by the paths that use them: materializedSync returns null without attachmentDao,
 * getOrDownload fails through requireNotNull, and EWS downloads fail without ewsClient.
 */
package no_org.com.emailchat.services

import java.io.File
import java.io.IOException
import java.util.UUID

import no_org.com.emailchat.models.AttachmentEntity
import no_org.com.emailchat.models.RemoteAttachmentReference
import no_org.com.emailchat.services.exchange.EwsClientApi

/**
 * **`AttachmentService`** — single entry point for
 * downloading attachments from a remote mail server (IMAP or EWS)
 * and caching them locally.
 */
class AttachmentService(
    private val mailboxReadTransport: MailboxReadTransport,
    private val cacheManager: MediaCacheManager,
    private val accountDao: AccountDao,
    private val attachmentDao: AttachmentDao? = null,
    private val messageDao: MessageDao? = null,
    private val credentialResolver: CredentialResolver? = null,
    private val ewsClient: EwsClientApi? = null,
) : AttachmentResolving {

    /**
     * Download a single attachment from the remote server and cache it
     * locally.
     *
     * @param request describes the attachment to fetch
     * @return a result containing the local file path and metadata
     * @throws AttachmentDownloadError on lease/fetch/write failures.
     */
    suspend fun downloadAttachment(request: AttachmentDownloadRequest): AttachmentDownloadResult {
        // The when has no else branch, so it must cover every subtype of
        // RemoteAttachmentReference, and a new subtype needs its own branch here.
        return when (val reference = request.remoteAttachmentReference) {
            is RemoteAttachmentReference.Imap -> downloadImapAttachment(request, reference)
            is RemoteAttachmentReference.Ews -> downloadEwsAttachment(request, reference)
        }
    }

    /**
     * Reads local state only and never touches the network. It returns null when no dao is
     * configured, the id is unknown, or the cached file is not usable.
     */
    override suspend fun materializedSync(attachmentId: UUID): MaterializedAttachment? {
        val dao = attachmentDao ?: return null
        val entity = dao.getById(attachmentId) ?: return null
        return entity.toMaterializedOrNull()
    }

    override suspend fun getOrDownload(attachmentId: UUID): MaterializedAttachment {
        val dao = requireNotNull(attachmentDao) { "AttachmentService missing attachmentDao" }
        val msgDao = requireNotNull(messageDao) { "AttachmentService missing messageDao" }
        val credResolver = requireNotNull(credentialResolver) { "AttachmentService missing credentialResolver" }

        // A missing entity is reported as a fetch failure, not as null, unlike materializedSync.
        val entity = dao.getById(attachmentId) ?: throw AttachmentDownloadError.FetchFailed("Attachment not found: $attachmentId")
        // On a cache hit the method returns here, before any credential lookup or network call.
        entity.toMaterializedOrNull()?.let { return it }

        // Each missing link in the attachment, message and account chain stops the download with a
        // FetchFailed that names the missing piece.
        val messageId = entity.messageId ?: throw AttachmentDownloadError.FetchFailed("Attachment has no message link")
        val message = msgDao.getById(messageId) ?: throw AttachmentDownloadError.FetchFailed("Message not found for attachment")
        val accountId = message.accountId ?: throw AttachmentDownloadError.FetchFailed("Message has no account")
        val account = accountDao.getAccountById(accountId) ?: throw AttachmentDownloadError.FetchFailed("Account not found: $accountId")
        val remoteRef = entity.remoteAttachmentReference ?: throw AttachmentDownloadError.RemoteReferenceUnavailable()
        val credential = credResolver.resolveForAccount(account)?.transportCredential ?: throw AttachmentDownloadError.CredentialUnavailable()
        // A blank credential is rejected just like a missing one, before any transport is
        // contacted.
        if (credential.isBlank()) throw AttachmentDownloadError.CredentialUnavailable()

        val request = AttachmentDownloadRequest(
            attachmentId = entity.id,
            fileName = entity.fileName,
            mimeType = entity.mimeType,
            remoteAttachmentReference = remoteRef,
            accountId = accountId,
            credential = credential,
        )
        val result = downloadAttachment(request)
        // Keeps the existing thumbnail when the new download produced none. fileSize becomes the
        // decoded byte count of the downloaded data.
        val updated = entity.copy(
            mimeType = result.mimeType,
            fileSize = result.decodedFileSize,
            localPath = result.localPath,
            thumbnailData = result.thumbnailData ?: entity.thumbnailData,
            isDownloaded = true,
        )
        // The updated entity is stored before returning, so a later materializedSync call finds
        // the file without downloading again.
        dao.upsert(updated)
        return MaterializedAttachment(
            attachmentId = updated.id,
            localPath = result.localPath,
            mimeType = updated.mimeType,
            fileName = updated.fileName,
            fileSize = updated.fileSize,
            type = updated.type,
            thumbnailData = updated.thumbnailData,
        )
    }

    /**
     * Both the isDownloaded flag and a file that still exists are required. If the cache file was
     * deleted, this returns null and getOrDownload downloads it again.
     */
    private fun AttachmentEntity.toMaterializedOrNull(): MaterializedAttachment? {
        if (!isDownloaded) return null
        val path = localPath ?: return null
        return if (File(path).exists()) {
            MaterializedAttachment(
                attachmentId = id,
                localPath = path,
                mimeType = mimeType,
                fileName = fileName,
                fileSize = fileSize,
                type = type,
                thumbnailData = thumbnailData,
            )
        } else {
            null
        }
    }

    private suspend fun downloadImapAttachment(
        request: AttachmentDownloadRequest,
        reference: RemoteAttachmentReference.Imap,
    ): AttachmentDownloadResult {
        // The account is loaded again from request.accountId, so direct callers of
        // downloadAttachment need only the id and the credential.
        val account = accountDao.getAccountById(request.accountId)
            ?: throw AttachmentDownloadError.FetchFailed("Account not found: ${request.accountId}")

        // Any failure to get a lease is rethrown as FetchFailed with the original message.
        val lease = try {
            mailboxReadTransport.acquire(account, request.credential)
        } catch (e: Exception) {
            throw AttachmentDownloadError.FetchFailed("Could not acquire IMAP lease: ${e.message}")
        }

        // If the fetch fails, the lease is invalidated instead of released, and the original error
        // is rethrown as FetchFailed.
        val bytes = try {
            lease.session.fetchAttachmentPart(
                uid = reference.uid,
                mailbox = reference.mailbox,
                partPath = reference.partPath,
            )
        } catch (e: Exception) {
            // Failures while invalidating the lease are ignored.
            runCatching { mailboxReadTransport.invalidate(lease) }
            throw AttachmentDownloadError.FetchFailed("IMAP fetch failed: ${e.message}")
        }
        // The bytes are already fetched; a failed release is ignored.
        runCatching { mailboxReadTransport.release(lease) }

        // For IMAP, the file name and MIME type come unchanged from the request.
        return persistDownloadedAttachment(
            request = request,
            data = bytes,
            fileName = request.fileName,
            mimeType = request.mimeType,
        )
    }

    private suspend fun downloadEwsAttachment(
        request: AttachmentDownloadRequest,
        reference: RemoteAttachmentReference.Ews,
    ): AttachmentDownloadResult {
        // Without a configured EWS client, EWS references cannot be downloaded at all.
        val client = ewsClient
            ?: throw AttachmentDownloadError.FetchFailed("EWS attachment download is not configured")

        val account = accountDao.getAccountById(request.accountId)
            ?: throw AttachmentDownloadError.FetchFailed("Account not found: ${request.accountId}")

        val fetched = try {
            client.getAttachments(
                account = account,
                credential = request.credential,
                attachmentIds = listOf(reference.attachmentId),
            )
        } catch (e: Exception) {
            throw AttachmentDownloadError.FetchFailed("EWS fetch failed: ${e.message}")
        }

        val content = try {
            // Prefers the item whose id matches the request and otherwise takes the first one
            // returned. For example, a request for A that gets back only B uses B.
            fetched.firstOrNull { it.attachmentId == reference.attachmentId } ?: fetched.firstOrNull()
        } catch (e: Exception) {
            throw AttachmentDownloadError.FetchFailed("EWS fetch failed: ${e.message}")
        } ?: throw AttachmentDownloadError.FetchFailed("EWS attachment not found: ${reference.attachmentId}")

        // The name and MIME type fall back step by step: server value, then reference value, then
        // request value. For example, a blank server name with a reference name of report.pdf
        // gives report.pdf.
        return persistDownloadedAttachment(
            request = request,
            data = content.content,
            fileName = content.name.ifBlank { reference.fileName.ifBlank { request.fileName } },
            mimeType = content.contentType.orEmpty().ifBlank { reference.contentType.ifBlank { request.mimeType } },
        )
    }

    private fun persistDownloadedAttachment(
        request: AttachmentDownloadRequest,
        data: ByteArray,
        fileName: String,
        mimeType: String,
    ): AttachmentDownloadResult {
        // The cache path is derived from the attachment id and the chosen file name.
        val cachePath = cacheManager.newCacheFilePath(request.attachmentId, fileName)
        try {
            val cacheFile = File(cachePath)
            // Missing parent directories are created so that writeBytes does not fail on a fresh
            // cache.
            cacheFile.parentFile?.mkdirs()
            cacheFile.writeBytes(data)
        } catch (e: IOException) {
            throw AttachmentDownloadError.FetchFailed("Failed to write cache file: ${e.message}")
        }

        // The thumbnail is built from the in-memory bytes after the file is written. It may be
        // null, and getOrDownload handles that case.
        val thumbnail = AttachmentThumbnailGenerator.generateThumbnail(
            data = data,
            mimeType = mimeType,
        )

        return AttachmentDownloadResult(
            attachmentId = request.attachmentId,
            localPath = cachePath,
            decodedFileSize = data.size.toLong(),
            mimeType = mimeType,
            thumbnailData = thumbnail,
        )
    }
}
