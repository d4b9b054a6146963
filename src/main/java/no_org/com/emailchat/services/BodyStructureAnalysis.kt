/*
 * Groups the text parts and attachment metadata found in a message body.
 */
package no_org.com.emailchat.services

data class BodyStructureAnalysis(
    val textParts: List<TextPartInfo> = emptyList(),
    val attachments: List<AttachmentMetadataInfo> = emptyList(),
)
