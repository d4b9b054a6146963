/*
 * Holds one media file picked in the composer, with optional thumbnail bytes.
 */
package no_org.com.emailchat.viewmodels

import no_org.com.emailchat.models.AttachmentType

data class ComposerPickedMediaItem(
    val fileName: String,
    val mimeType: String,
    val data: ByteArray,
    val thumbnailData: ByteArray?,
    val type: AttachmentType
)
