/*
 * Drives the IMAP layer against GreenMail. One test delivers a multipart reply and walks it
 * through search, a metadata-only fetch, a fetch of only the text parts, MIME parsing and body
 * cleaning. The other test checks that an IDLE watcher reports new mail. ImapConnectionManager
 * hands out leases; tearDown closes all of its connections before the server stops.
 */
package no_org.com.emailchat.services

import androidx.test.core.app.ApplicationProvider
import com.icegreen.greenmail.util.GreenMailUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import no_org.com.emailchat.services.MailHost.EMAIL
import no_org.com.emailchat.services.MailHost.PASSWORD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceivedMailTest {
    private val greenMail = MailHost.startGreenMail()
    /**
     * The account comes from MailHost and is built from this server's setup.
     */
    private val account = MailHost.account(greenMail)
    private val transport = ImapConnectionManager()

    @After
    fun tearDown() = runBlocking {
        transport.closeAll()
        greenMail.stop()
    }

    @Test
    fun receivedReplyWithQuoteAndAttachmentParsesToTextAndAttachmentMetadata() = runBlocking {
        greenMail.userManager.getUser(EMAIL).deliver(GreenMailUtil.newMimeMessage(REPLY_WITH_ATTACHMENT))

        val lease = transport.acquire(account, PASSWORD)
        // The finally block releases the lease even if a fetch or a single() call throws, and it
        // does so before any parsing.
        val (fetched, parts) = try {
            // single() also asserts that the inbox holds exactly the one delivered message.
            val uid = lease.session.searchMessages(ImapSearchQuery.All, "INBOX").single()
            val fetched = lease.session.fetchMessagesMetadataOnly(listOf(uid), "INBOX").single()
            // Only the paths of text parts are requested, so the attachment is described from the
            // body structure but its bytes are never fetched.
            val paths = fetched.bodyStructureAnalysis.textParts.map { it.pathString }
            fetched to lease.session.fetchSpecificParts(uid, paths, "INBOX")
        } finally {
            transport.release(lease)
        }
        // Parts that came back with null bytes are dropped before the path-to-bytes map that the
        // parser reads is built.
        val withBodies = fetched.copy(bodyParts = parts.mapNotNull { (path, bytes) -> bytes?.let { path to it } }.toMap())
        val parsed = MimeParser().parseWithAnalysis(withBodies, fetched.bodyStructureAnalysis)

        assertEquals("Re: Plan für Montag", fetched.subject)
        assertEquals("ann@example.org", fetched.senderEmail)
        assertEquals("<plan-1@example.org>", fetched.inReplyTo)
        // Nested multipart numbering gives 1.1 and 1.2 to the two parts of the alternative, and 2
        // to the attachment.
        assertEquals(listOf("1.1" to "plain", "1.2" to "html"), fetched.bodyStructureAnalysis.textParts.map { it.pathString to it.subtype })
        // Cleaning removes the attribution line and the quoted line from the plain part, leaving
        // only the new sentence.
        assertEquals("Sounds good, the agenda is attached.", BodyCleaner().clean(parsed.textBody!!, isHTML = false))
        val attachment = parsed.attachmentMetadata.single()
        // The filename arrives percent-encoded in an RFC 2231 filename* parameter and must come
        // out decoded.
        assertEquals(listOf("2", "Agenda für Montag.pdf", "application/pdf", "base64"), listOf(attachment.pathString, attachment.filename, attachment.mimeType, attachment.encoding))
    }

    @Test
    fun idleWatcherSignalsNewMailInTheWatchedFolder() = runBlocking {
        // This watch lease is not released in the test; closeAll in tearDown closes it.
        val lease = transport.acquireWatchSession(account, PASSWORD)
        val signal = CompletableDeferred<MailboxWatchSignal>()
        // Runs on the IO dispatcher so the watcher's loop does not hold runBlocking's single
        // thread, which must go on to send the mail.
        val watch = async(Dispatchers.IO) {
            IdleWatcher(lease.session, reenterIntervalMillis = 2_000).run("INBOX") { signal.complete(it) }
        }
        // The one-second pause lets the watcher select the folder and start idling before the mail
        // is sent.
        delay(1_000)
        GreenMailUtil.sendTextEmail(EMAIL, "ann@example.org", "Hi", "New mail", greenMail.smtp.serverSetup)

        // Only the first signal counts, because later calls to complete on a completed deferred
        // are ignored.
        assertEquals(MailboxWatchSignal.ContentChanged(MailboxScope.Folder("INBOX")), withTimeout(20_000) { signal.await() })
        // Cancelling the async ends the watch loop; the test does not wait for it to finish.
        watch.cancel()
    }

    private companion object {
        /**
         * The subject is an RFC 2047 Q-encoded word, so the fetched subject must be the decoded
         * UTF-8 text.
         */
        val REPLY_WITH_ATTACHMENT = """
            From: Ann <Ann@Example.org>
            To: tester@example.test
            Subject: =?UTF-8?Q?Re:_Plan_f=C3=BCr_Montag?=
            Message-ID: <reply-2@example.org>
            In-Reply-To: <plan-1@example.org>
            MIME-Version: 1.0
            Content-Type: multipart/mixed; boundary="mixed"

            --mixed
            Content-Type: multipart/alternative; boundary="alt"

            --alt
            Content-Type: text/plain; charset=UTF-8
            Content-Transfer-Encoding: quoted-printable

            Sounds good, the agenda is attached.

            On Mon, 3 Feb 2025 at 10:00, Tester <tester@example.test> wrote:
            > Shall we meet on Monday?
            --alt
            Content-Type: text/html; charset=UTF-8

            <p>Sounds good, the agenda is attached.</p><blockquote>Shall we meet on Monday?</blockquote>
            --alt--
            --mixed
            Content-Type: application/pdf
            Content-Disposition: attachment; filename*=UTF-8''Agenda%20f%C3%BCr%20Montag.pdf
            Content-Transfer-Encoding: base64

            JVBERi0xLjQKJcOkw7zDtsOfCg==
            --mixed--
        """.trimIndent()
    }
}
