/*
 * Turns an OutboundMessage into raw MIME bytes plus the envelope sender and recipients needed to
 * send them. build checks the sender, Message-ID, recipients and body, then sets headers on a
 * MimeMessage subclass that keeps the caller's Message-ID through saveChanges. It then builds a
 * text or multipart/alternative body part and wraps it in multipart/mixed when there are
 * attachments. The private helpers normalize input and add X-EmailChat headers. Bcc addresses
 * reach only the envelope list, never a header.
 */
package no_org.com.emailchat.services

import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.internet.MimeUtility

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.Properties

class MimeBuilder {
    fun build(message: OutboundMessage): BuiltMimeMessage {
        val from = message.from.trim()
        require(from.isNotEmpty()) { "Sender email is required." }
        val messageId = normalizeMessageId(message.emailMessageId)
        val toRecipients = normalizeRecipients(message.to)
        val ccRecipients = normalizeRecipients(message.cc)
        val bccRecipients = normalizeRecipients(message.bcc)

        // distinct compares the trimmed strings exactly, so an address in both to and bcc becomes
        // one envelope recipient, but addresses differing only in case stay separate.
        val allRecipients = (toRecipients + ccRecipients + bccRecipients).distinct()
        require(allRecipients.isNotEmpty()) { "At least one recipient is required." }

        // An empty body/htmlBody is allowed only if there are attachments or an EmailChat type is set.
        if (message.textBody.isBlank() && message.htmlBody.isNullOrBlank() && message.attachments.isEmpty()) {
            // This uses the same blank test as applyEmailChatHeaders, so a type that lets an empty
            // message through also produces an X-EmailChat-Type header.
            require(!message.emailChatType.isNullOrBlank()) { "Message body cannot be empty." }
        }

        // saveChanges calls updateMessageID, so the subclass is needed to keep the validated ID
        // instead of a generated one.
        val mimeMessage = StableMessageIdMimeMessage(
            session = Session.getInstance(Properties()),
            stableMessageId = messageId,
        )
        mimeMessage.setFrom(InternetAddress(from))
        mimeMessage.setRecipients(Message.RecipientType.TO, toRecipients)
        mimeMessage.setRecipients(Message.RecipientType.CC, ccRecipients)
        mimeMessage.setSubject(message.subject ?: "")
        mimeMessage.sentDate = Date.from(message.outboundDate)
        message.inReplyTo?.trim()?.takeIf { it.isNotEmpty() }?.let {
            mimeMessage.setHeader("In-Reply-To", it)
            // Both headers carry the same trimmed value.
            mimeMessage.setHeader("X-EmailChat-Reply-To", it)
        }
        // Entries are trimmed and blanks dropped, so [" <a> ", ""] gives "References: <a>", and an
        // all-blank list sets no header.
        message.references.map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let {
            mimeMessage.setHeader("References", it.joinToString(" "))
        }
        applyEmailChatHeaders(mimeMessage, message)

        // In the alternative, plain text is added before HTML, so readers that prefer the last
        // alternative show the HTML.
        val bodyPart = if (!message.htmlBody.isNullOrBlank()) {
            MimeBodyPart().apply {
                val alternative = MimeMultipart("alternative")
                alternative.addBodyPart(
                    MimeBodyPart().apply {
                        setText(message.textBody, Charsets.UTF_8.name())
                        // The transfer encoding is set explicitly so saveChanges keeps
                        // quoted-printable rather than picking one from the content.
                        setHeader("Content-Transfer-Encoding", "quoted-printable")
                    },
                )
                alternative.addBodyPart(
                    MimeBodyPart().apply {
                        setContent(message.htmlBody, "text/html; charset=UTF-8")
                        setHeader("Content-Transfer-Encoding", "quoted-printable")
                    },
                )
                setContent(alternative)
            }
        } else {
            MimeBodyPart().apply {
                setText(message.textBody, Charsets.UTF_8.name())
                setHeader("Content-Transfer-Encoding", "quoted-printable")
            }
        }

        // Without attachments the body's content moves onto the message itself, so there is no
        // single-part mixed wrapper.
        if (message.attachments.isEmpty()) {
            mimeMessage.dataHandler = bodyPart.getDataHandler()
            // Part headers do not travel with the data handler, so the plain-text encoding is
            // copied across; the alternative case has no such header and copies nothing.
            bodyPart.getHeader("Content-Transfer-Encoding")?.firstOrNull()?.let {
                mimeMessage.setHeader("Content-Transfer-Encoding", it)
            }
        } else {
            val mixed = MimeMultipart("mixed")
            mixed.addBodyPart(bodyPart)
            message.attachments.forEach { attachment ->
                mixed.addBodyPart(makeAttachmentPart(attachment))
            }
            mimeMessage.setContent(mixed)
        }

        // saveChanges must precede writeTo so Content-Type, MIME-Version and the stable Message-ID
        // are written.
        mimeMessage.saveChanges()
        val output = ByteArrayOutputStream()
        mimeMessage.writeTo(output)
        val bytes = output.toByteArray()

        return BuiltMimeMessage(
            messageId = messageId,
            envelopeSender = from,
            envelopeRecipients = allRecipients,
            payload = bytes,
        )
    }

    private fun makeAttachmentPart(attachment: OutboundAttachment): MimeBodyPart {
        val file = File(attachment.localPath)
        // A missing path or a directory fails here with IllegalArgumentException naming the
        // display file name.
        require(file.isFile) { "Attachment file is unavailable: ${attachment.fileName}" }
        return MimeBodyPart().apply {
            attachFile(file)
            fileName = attachment.fileName.ifBlank { file.name }
            // This overrides the content type that attachFile derived, falling back to
            // application/octet-stream when mimeType is blank.
            setHeader("Content-Type", attachment.mimeType.ifBlank { "application/octet-stream" })
        }
    }

    private fun applyEmailChatHeaders(mimeMessage: MimeMessage, message: OutboundMessage) {
        message.emailChatType?.trim()?.takeIf { it.isNotEmpty() }?.let {
            mimeMessage.setHeader("X-EmailChat-Type", it)
        }

        message.channelMetadata?.let { meta ->
            mimeMessage.setHeader("X-EmailChat-Channel-ID", meta.channelId.toString())
            // Name and description are RFC 2047 encoded; pure ASCII text comes back unchanged from
            // encodeText.
            mimeMessage.setHeader("X-EmailChat-Channel-Name", encodeHeaderValue(meta.channelName))
            if (meta.channelDescription.isNotEmpty()) {
                mimeMessage.setHeader("X-EmailChat-Channel-Description", encodeHeaderValue(meta.channelDescription))
            }
            // The flag is written as "1" or "0", not true/false.
            mimeMessage.setHeader("X-EmailChat-Channel-IsPublic", if (meta.isPublic) "1" else "0")
        }
    }

    /**
     * If encoding throws, the raw value is used rather than failing the whole build.
     */
    private fun encodeHeaderValue(value: String): String = runCatching {
        MimeUtility.encodeText(value, Charsets.UTF_8.name(), "B")
    }.getOrDefault(value)

    /**
     * Empty lists set no header; a malformed address makes InternetAddress throw.
     */
    private fun MimeMessage.setRecipients(type: Message.RecipientType, recipients: List<String>) {
        if (recipients.isEmpty()) return
        setRecipients(type, recipients.map { InternetAddress(it) }.toTypedArray())
    }

    private fun normalizeRecipients(recipients: List<String>): List<String> =
        recipients.map { it.trim() }.filter { it.isNotEmpty() }

    private fun normalizeMessageId(messageId: String): String {
        val normalized = messageId.trim()
        require(normalized.isNotEmpty()) { "Message-ID is required." }
        // For example, "  <abc@host>  " is accepted as "<abc@host>", while "abc@host" is rejected.
        require(normalized.startsWith("<") && normalized.endsWith(">")) {
            "Message-ID must be enclosed in angle brackets."
        }
        return normalized
    }

    private class StableMessageIdMimeMessage(
        session: Session,
        private val stableMessageId: String,
    ) : MimeMessage(session) {
        override fun updateMessageID() {
            setHeader("Message-ID", stableMessageId)
        }
    }
}
