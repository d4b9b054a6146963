/*
 * Sends queued messages through the real OutboxManager and delivery stack against an in-process
 * GreenMail server. The fields build the graph for each test: the mail server, an in-memory
 * database, a credential store created after MailHost.prepareDevice, and an OutboxManager driven
 * by a clock that moves only when the test sets it. One test checks that a queued text reaches
 * Bob's inbox and that a seen copy lands in Sent. The other drives repeated SMTP failures through
 * the backoff schedule to a terminal failure, and then a user retry that succeeds.
 */
package no_org.com.emailchat.services

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.icegreen.greenmail.util.GreenMailUtil
import jakarta.mail.Flags
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.services.MailHost.EMAIL
import no_org.com.emailchat.services.MailHost.PASSWORD
import no_org.com.emailchat.services.exchange.EwsClient
import no_org.com.emailchat.services.exchange.EwsMessageDeliverer
import no_org.com.emailchat.services.exchange.EwsSoapBuilder
import no_org.com.emailchat.services.exchange.EwsSoapParser
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OutboxDeliveryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started as the test instance is built; tearDown stops it after each test.
     */
    private val greenMail = MailHost.startGreenMail()
    private val database = Room.inMemoryDatabaseBuilder(context, EmailChatDatabase::class.java).build()
    /**
     * StepClock moves only when the test assigns now, so a nextAttemptAt can be reached without
     * real waiting.
     */
    private val clock = StepClock(Instant.parse("2025-02-03T10:00:00Z"))
    /**
     * Kept as a field so tearDown can close its connections.
     */
    private val imapConnectionManager = ImapConnectionManager()

    // Joined as AppGraph joins them; only the outbox gets a clock the test moves on.
    private val credentialStore = run {
        MailHost.prepareDevice(context)
        SecureCredentialStore(context)
    }
    private val dataCoordinator = DataCoordinator(database, credentialStore, MediaCacheManager(context))
    private val outboxManager = run {
        val credentialResolver = CredentialResolver(credentialStore, OAuthHttpClient(OkHttpClient()))
        val mimeBuilder = MimeBuilder()
        val ewsClient = EwsClient(MailHost.exchangeHttpClient(), EwsSoapBuilder(), EwsSoapParser())
        // The deliverer is built with the SMTP client, the EWS deliverer and the IMAP manager. For
        // this CUSTOM account the first test expects an SMTP send plus a copy appended to Sent.
        val deliverer = RoutedMessageDeliverer(
            credentialResolver,
            mimeBuilder,
            SmtpClient(),
            EwsMessageDeliverer(ewsClient, credentialResolver, mimeBuilder),
            imapConnectionManager,
        )
        // NetworkMonitor reads the network that prepareDevice reported as online and validated.
        OutboxManager(dataCoordinator, deliverer, NetworkMonitor(context), clock)
    }

    @After
    fun tearDown() = runBlocking {
        // IMAP connections are closed before the server stops, and the database is closed last.
        imapConnectionManager.closeAll()
        greenMail.stop()
        database.close()
    }

    /** Stores the account and its password as sign-in does, and queues a text to Bob. */
    private suspend fun queueTextToBob(account: AccountEntity, text: String): OutgoingMessageResult {
        database.accountDao().insertAccount(account)
        credentialStore.storePasswordCredential(account.id, PasswordCredential(EMAIL, PASSWORD))
        // The cast throws if createOrFindDm returns any result other than OpenConversation.
        val dm = dataCoordinator.createOrFindDm(account.id, BOB) as CreateDmResult.OpenConversation
        // Using clock.now as createdAt keeps the queued item's times on the same clock as the
        // outbox.
        return dataCoordinator.createOutgoingMessageAndQueue(OutgoingMessageRequest(dm.conversationId, text, createdAt = clock.now))
    }

    @Test
    fun queuedTextReachesTheRecipientAndIsAppendedToSent() = runBlocking {
        val tester = greenMail.userManager.getUserByEmail(EMAIL)
        // The Sent folder is created up front, so the copy appended after sending has somewhere to
        // go.
        greenMail.managers.imapHostManager.createMailbox(tester, "Sent")

        val queued = queueTextToBob(MailHost.account(greenMail), "Hi Bob, lunch at noon?")
        outboxManager.flushQueue()

        val stored = database.messageDao().getById(queued.messageId)!!
        assertEquals(MessageStatus.SENT, stored.status)
        // After a successful send the outbox row for the message is gone.
        assertNull(database.outboxDao().getByMessageId(queued.messageId))
        val received = greenMail.managers.imapHostManager.getInbox(greenMail.userManager.getUserByEmail(BOB))
            .messages.single().mimeMessage
        // The stored message id matches the one the recipient received.
        assertEquals(stored.emailMessageId, received.messageID)
        assertEquals(listOf(EMAIL), received.from.map { it.toString() })
        assertEquals("Hi Bob, lunch at noon?", GreenMailUtil.getBody(received).trim())
        val sentCopy = greenMail.managers.imapHostManager.getFolder(tester, "Sent").messages.single()
        assertEquals(stored.emailMessageId, sentCopy.mimeMessage.messageID)
        // The copy in Sent is flagged SEEN.
        assertTrue(sentCopy.isSet(Flags.Flag.SEEN))
    }

    @Test
    fun failedDeliveryBacksOffDoublingFromFifteenSecondsAndTheFifthFailureIsTerminalUntilARetry() = runBlocking {
        // Nothing listens on port 1, so every attempt fails as a retryable connection error.
        val account = MailHost.account(greenMail).copy(smtpPort = 1)
        val queued = queueTextToBob(account, "Hi Bob")
        val itemId = database.outboxDao().getByMessageId(queued.messageId)!!.id

        // For each of four attempts the first flush fails and raises retryCount, and a second
        // flush at the same instant changes nothing. The wait recorded is nextAttemptAt minus now,
        // and then the clock jumps to nextAttemptAt.
        val waits = (1..4).map { attempt ->
            outboxManager.flushQueue()
            val item = database.outboxDao().getById(itemId)!!
            assertEquals(attempt, item.retryCount)
            // Not due yet: a flush before nextAttemptAt leaves the item alone.
            outboxManager.flushQueue()
            assertEquals(attempt, database.outboxDao().getById(itemId)!!.retryCount)
            Duration.between(clock.now, item.nextAttemptAt).seconds.also { clock.now = item.nextAttemptAt }
        }
        // The waits are 15, 30, 60 and 120 seconds: each failure doubles the previous wait.
        assertEquals(listOf(15L, 30L, 60L, 120L), waits)
        // While retries remain, the message stays QUEUED.
        assertEquals(MessageStatus.QUEUED, database.messageDao().getById(queued.messageId)?.status)

        // The fifth flush runs at the fourth nextAttemptAt. It marks the item terminal while
        // retryCount stays at 4, and the message becomes FAILED.
        outboxManager.flushQueue()
        val item = database.outboxDao().getById(itemId)!!
        assertTrue(item.isTerminal)
        assertEquals(4, item.retryCount)
        assertEquals(MessageStatus.FAILED, database.messageDao().getById(queued.messageId)?.status)

        // The user's retry queues the failed message again, and it goes out once the server is reachable.
        database.accountDao().updateAccount(account.copy(smtpPort = greenMail.smtp.port))
        // The retry time is clock.now, so the requeued item is already due at the next flush.
        dataCoordinator.retryOutgoingMessage(queued.messageId, clock.now)
        outboxManager.flushQueue()
        assertEquals(MessageStatus.SENT, database.messageDao().getById(queued.messageId)?.status)
    }

    /**
     * The instant is always whatever the test last assigned to now; the zone is always UTC, and
     * withZone returns the same clock.
     */
    private class StepClock(var now: Instant) : Clock() {
        override fun instant(): Instant = now
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId): Clock = this
    }

    private companion object {
        /**
         * Bob's inbox on the GreenMail server is the one the first test reads.
         */
        const val BOB = "bob@example.test"
    }
}
