/*
 * Turns picked content URIs into staged copies under the app's private files directory and
 * publishes them as a state flow for the composer. A pick reads each URI's bytes on the IO
 * dispatcher and builds a thumbnail only for image MIME types. It then writes the bytes to a
 * staging file named with a new UUID, and appends the batch to the staged list only after every
 * URI in it has been handled. A counter of in-flight picks, guarded by the instance lock, drives
 * the processing flag. A failure deletes the files this batch already wrote and sets the pick
 * error. Removing or clearing deletes the backing files, while clearUI only empties the list.
 */
package no_org.com.emailchat.viewmodels

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no_org.com.emailchat.R
import no_org.com.emailchat.models.AttachmentType
import no_org.com.emailchat.services.AttachmentThumbnailGenerator
import java.io.File
import java.net.URI
import java.util.UUID

/**
 * Manages the lifecycle of attachments in the composer: handling picked URIs,
 * reading bytes from the content resolver, copying to staging,
 * and cleaning up on clear/remove.
 */
class AttachmentHandler(
    private val context: Context,
    private val scope: CoroutineScope,
) {

    private val _stagedAttachments = MutableStateFlow<List<ComposerStagedAttachment>>(emptyList())
    val stagedAttachments: StateFlow<List<ComposerStagedAttachment>> = _stagedAttachments.asStateFlow()

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()
    /**
     * Lets overlapping picks keep isProcessing true until the last one ends; it is read and
     * changed only inside synchronized blocks.
     */
    private var activePicks = 0

    private val _pickError = MutableStateFlow<String?>(null)
    val pickError: StateFlow<String?> = _pickError.asStateFlow()

    // ── Pick attachments ───────────────────────────────────────────────────

    fun handleAttachmentPick(uris: List<Uri>) {
        if (uris.isEmpty()) return
        synchronized(this) {
            activePicks++
            _isProcessing.value = true
        }
        _pickError.value = null

        scope.launch {
            try {
                val staged = withContext(Dispatchers.IO) {
                    val done = mutableListOf<ComposerStagedAttachment>()
                    try {
                        // A URI whose stream cannot be opened yields null and is skipped without
                        // an error, so a batch may stage fewer attachments than URIs given.
                        uris.mapNotNull { uri ->
                            processUri(uri)?.let { stageAttachment(it).also { s -> done += s } }
                        }
                    } catch (e: Exception) {
                        // Removes the files written earlier in this batch before rethrowing, so a
                        // failure partway through leaves none of them on disk.
                        done.forEach { deleteLocalFile(it) }
                        throw e
                    }
                }
                // The new batch goes after the existing attachments, in the order of the picked
                // URIs.
                _stagedAttachments.value = _stagedAttachments.value + staged
            } catch (e: Exception) {
                // Uses the localized resource message when the exception carries no message.
                _pickError.value = e.localizedMessage
                    ?: context.getString(R.string.error_attachment_preparation_failed)
            } finally {
                // Runs on success and on failure, so the spinner clears once the last pick ends.
                synchronized(this@AttachmentHandler) {
                    activePicks--
                    _isProcessing.value = activePicks > 0
                }
            }
        }
    }

    // ── Remove / clear ─────────────────────────────────────────────────────

    fun removeAttachment(id: UUID) {
        // The backing file is deleted before the entry leaves the list; an unknown id deletes
        // nothing and leaves the list contents unchanged.
        val attachment = _stagedAttachments.value.find { it.id == id }
        if (attachment != null) deleteLocalFile(attachment)
        _stagedAttachments.value = _stagedAttachments.value.filter { it.id != id }
    }

    fun clearAll() {
        _stagedAttachments.value.forEach { deleteLocalFile(it) }
        _stagedAttachments.value = emptyList()
    }

    /** Remove from UI only — local files are not deleted. */
    fun clearUI() {
        _stagedAttachments.value = emptyList()
    }

    fun dismissPickError() {
        _pickError.value = null
    }

    // ── Internal ───────────────────────────────────────────────────────────

    private fun processUri(uri: Uri): ComposerPickedMediaItem? {
        val cr = context.contentResolver
        val mimeType = cr.getType(uri) ?: "application/octet-stream"
        val fileName = resolveFileName(uri) ?: "attachment"

        // Reads the whole stream into memory; a null stream makes the caller skip this URI.
        val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val type = attachmentTypeForMimeType(mimeType)
        val thumbnail = if (type == AttachmentType.IMAGE) {
            AttachmentThumbnailGenerator.generateThumbnail(bytes, mimeType)
        } else null

        return ComposerPickedMediaItem(fileName, mimeType, bytes, thumbnail, type)
    }

    private fun stageAttachment(item: ComposerPickedMediaItem): ComposerStagedAttachment {
        val id = UUID.randomUUID()
        val stagingDir = File(context.filesDir, "composer_staging").apply { mkdirs() }
        // Replaces slashes, colons and backslashes, so "a/b:c.png" becomes "a_b_c.png", and a
        // blank name becomes "attachment"; the UUID prefix keeps identical names from colliding,
        // while the item keeps its original fileName.
        val safeName = item.fileName.trim().replace(Regex("[/:\\\\]"), "_").ifBlank { "attachment" }
        val stagedFile = File(stagingDir, "${id}_${safeName}")

        stagedFile.outputStream().use { it.write(item.data) }

        return ComposerStagedAttachment(
            id = id,
            type = item.type,
            fileName = item.fileName,
            mimeType = item.mimeType,
            fileSize = item.data.size.toLong(),
            localUri = stagedFile.toURI().toString(),
            thumbnailData = item.thumbnailData,
        )
    }

    private fun resolveFileName(uri: Uri): String? {
        val cr = context.contentResolver
        cr.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Looks up the display-name column; an empty cursor or a missing column falls
                // through to the URI's last path segment.
                val idx = cursor.getColumnIndex("_display_name")
                if (idx >= 0) return cursor.getString(idx)
            }
        }
        return uri.lastPathSegment
    }

    private fun attachmentTypeForMimeType(mimeType: String): AttachmentType {
        return when {
            // Matches on the MIME prefix, so "image/png" gives IMAGE, and the
            // "application/octet-stream" default gives FILE.
            mimeType.startsWith("image/") -> AttachmentType.IMAGE
            mimeType.startsWith("video/") -> AttachmentType.VIDEO
            mimeType.startsWith("audio/") -> AttachmentType.AUDIO
            else -> AttachmentType.FILE
        }
    }

    private fun deleteLocalFile(attachment: ComposerStagedAttachment) {
        // Fall back to the raw string when it is not a parseable URI with a path
        val path = runCatching { URI(attachment.localUri).path }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: attachment.localUri
        // A failed or missing delete is ignored, so removal from the list never throws here.
        runCatching { File(path).delete() }
    }
}
