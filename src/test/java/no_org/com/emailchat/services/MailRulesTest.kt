/*
 * Checks mail rules that need no server. A message built by MimeBuilder is parsed back with
 * Jakarta Mail and checked for its message id, headers, envelope and part layout. A quote written
 * by QuotedContextRenderer must be removed again by BodyCleaner. Provider lookup must match by
 * domain, and subject normalization must drop reply prefixes.
 */
package no_org.com.emailchat.services

import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.io.File
import java.time.Instant
import java.util.Properties
import java.util.UUID
import no_org.com.emailchat.models.ProviderType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MailRulesTest {
    /**
     * Shared fixture that the tests vary with copy. The Bcc address has spaces around it, and the
     * subject and channel name are non-ASCII, so trimming and header encoding are exercised.
     */
    private val outbound = OutboundMessage(
        localMessageId = UUID.randomUUID(),
        emailMessageId = "<m-1@proton.me>",
        outboundDate = Instant.parse("2025-02-03T10:00:00Z"),
        from = "tester@proton.me",
        to = listOf("ann@example.org"),
        bcc = listOf(" bob@example.org "),
        subject = "[Channel] Новости",
        textBody = "Hello",
        inReplyTo = "<plan-1@example.org>",
        channelMetadata = OutboundChannelMetadata(UUID.randomUUID(), "Новости", "", isPublic = false),
    )

    @Test
    fun builtMessageKeepsItsIdAndHeadersAndSendsBccOnlyInTheEnvelope() {
        // The temp file holds three bytes, which matches the size of 3 given in the attachment
        // below.
        val file = File.createTempFile("agenda", ".pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val attachment = OutboundAttachment(UUID.randomUUID(), "Agenda für Montag.pdf", "application/pdf", 3, file.path)

        val built = MimeBuilder().build(outbound.copy(attachments = listOf(attachment)))
        // Parsing the raw payload with a plain Session checks the message as any mail reader would
        // receive it.
        val parsed = MimeMessage(Session.getInstance(Properties()), built.payload.inputStream())

        assertEquals("<m-1@proton.me>", parsed.messageID)
        // The envelope lists the To address and then the Bcc address with its spaces trimmed.
        assertEquals(listOf("ann@example.org", "bob@example.org"), built.envelopeRecipients)
        assertNull(parsed.getHeader("Bcc"))
        assertEquals("<plan-1@example.org>", parsed.getHeader("X-EmailChat-Reply-To").single())
        // The channel-name header is stored encoded, so decodeHeader is needed to get the
        // non-ASCII name back.
        assertEquals("Новости", MimeTextDecoder.decodeHeader(parsed.getHeader("X-EmailChat-Channel-Name").single()))
        // isPublic = false is written as "0".
        assertEquals("0", parsed.getHeader("X-EmailChat-Channel-IsPublic").single())
        val analysis = BodyStructureAnalyzer().analyze(parsed)
        // The text part sits at path 1 and the attachment at path 2, and the attachment's
        // non-ASCII filename survives.
        assertEquals(listOf("1"), analysis.textParts.map { it.pathString })
        assertEquals(listOf("2" to "Agenda für Montag.pdf"), analysis.attachments.map { it.pathString to it.filename })
        // nothing to send: no text, no attachment, no EmailChat type
        assertThrows(IllegalArgumentException::class.java) {
            // A body of only a space counts as no text.
            MimeBuilder().build(outbound.copy(textBody = " ", channelMetadata = null))
        }
    }

    @Test
    fun theQuoteTheAppWritesIsStrippedWhenTheReplyIsRead() {
        val identity = QuotedContextRenderer.senderIdentity("Ann", "ann@example.org")
        // The blank line in the source text becomes a bare ">" line in the quote.
        val quote = QuotedContextRenderer.render(Instant.parse("2025-02-03T10:00:00Z"), identity, "Shall we meet?\n\nAt ten?")!!

        assertEquals(listOf("> Shall we meet?", ">", "> At ten?"), quote.lines().takeLast(3))
        // The quote is appended straight after the reply text, and cleaning leaves only the reply,
        // so BodyCleaner recognizes the renderer's format.
        assertEquals("See you there.", BodyCleaner().clean("See you there.$quote", isHTML = false))
        // A body that is only whitespace gives no quote at all.
        assertNull(QuotedContextRenderer.render(Instant.now(), identity, "  "))
    }

    @Test
    fun providersAreFoundByTheirDomainAndSubjectsThreadWithoutReplyPrefixes() {
        val detector = ProviderDetector()
        // The match ignores the case of the address, and this domain maps to GMAIL.
        assertEquals(ProviderType.GMAIL, detector.detect("Someone@GoogleMail.COM")?.providerType)
        // Neither a subdomain nor a bare domain without an "@" is matched.
        assertNull(detector.detect("someone@mail.gmail.com"))
        assertNull(detector.detect("gmail.com"))
        assertEquals("[Gmail]/Sent Mail", KnownProviders.knownSentFolderPath(ProviderType.GMAIL))

        // Both the "RE[2]:" and "Fwd:" prefixes are removed, and the result is lowercased.
        assertEquals("plan", ThreadSubject.normalize("RE[2]: Fwd: Plan"))
        // A "(no subject)" placeholder left after the prefix normalizes to an empty string.
        assertEquals("", ThreadSubject.normalize("Re: (no subject)"))
        // "Reply:" is not treated as a prefix, so it stays in the result, lowercased.
        assertEquals("reply: plan", ThreadSubject.normalize("Reply: Plan"))
    }
}
