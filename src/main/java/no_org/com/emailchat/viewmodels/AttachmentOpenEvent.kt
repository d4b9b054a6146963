/*
 * Names the attachment to open and whether to show it as an image or as a generic file.
 */
package no_org.com.emailchat.viewmodels

import java.util.UUID

sealed class AttachmentOpenEvent {
    abstract val attachmentId: UUID
    data class Image(override val attachmentId: UUID) : AttachmentOpenEvent()
    data class File(override val attachmentId: UUID) : AttachmentOpenEvent()
}
