/*
 * Tests receiving and syncing through the application's real AppGraph, with a GreenMail server on
 * dynamic ports. Each test delivers mail over SMTP, then waits with the eventually helper until
 * conversations, notifications or server state change. signInAndSync starts the initial sync as
 * the app does, which also starts the IDLE watch; several tests wait for that watch to reach
 * ACTIVE. The last three tests instead call the sync engine and its syncers directly. The graph is
 * shared across tests, so only the server is stopped in tearDown.
 */
package no_org.com.emailchat.services

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.icegreen.greenmail.imap.ImapServer
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Flags
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import no_org.com.emailchat.EmailChatApplication
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The receive jobs through the real application's AppGraph against GreenMail. Its database is one
 * for the whole run, so each test signs in its own address.
 */
@RunWith(RobolectricTestRunner::class)
class SyncAndReceiveTest {
    private val app = ApplicationProvider.getApplicationContext<EmailChatApplication>()
    private val graph = app.appGraph
    /**
     * Eight characters of a random UUID make each test's address different, since accounts stay in
     * the shared database.
     */
    private val email = "t${UUID.randomUUID().toString().take(8)}@proton.me"
    /**
     * Port 0 with dynamicPort picks free ports, which are read back later through greenMail.smtp
     * and greenMail.imap.
     */
    private val greenMail = GreenMail(
        ServerSetup.dynamicPort(
            arrayOf(
                ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP),
                ServerSetup(0, "localhost", ServerSetup.PROTOCOL_IMAP),
            ),
        ),
    ).apply {
        start()
        // The login name is the address itself, with the shared test password.
        setUser(email, email, MailHost.PASSWORD)
    }

    init {
        MailHost.prepareDevice(app)
        // Delivers the network callbacks to the app's NetworkMonitor.
        shadowOf(Looper.getMainLooper()).idle()
        // As the merged manifest's androidx.startup provider would; Robolectric runs no providers.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /** A watch left running fails over to reconnect attempts that end with its backoff. */
    @After
    fun tearDown() = greenMail.stop()

    /**
     * Sending through GreenMail's SMTP delivers the mail into the recipient's INBOX; the recipient
     * defaults to the signed-in address.
     */
    private fun deliver(from: String, subject: String, body: String, to: String = email) =
        GreenMailUtil.sendTextEmail(to, from, subject, body, greenMail.smtp.serverSetup)

    /** Password sign-in by manual host and ports, plain IMAP/SMTP as GreenMail speaks. */
    private suspend fun signIn(): AccountEntity {
        val overrides = ManualConnectionOverrides(
            imapHost = "localhost",
            imapPort = greenMail.imap.port,
            smtpHost = "localhost",
            smtpPort = greenMail.smtp.port,
        )
        val bootstrap = graph.authManager.bootstrap(email, overrides)
        return graph.authManager.authenticateWithAppPassword(
            email = email,
            password = MailHost.PASSWORD,
            profile = bootstrap.profile.copy(useTls = false),
            exchangeMetadata = bootstrap.exchangeMetadata,
        ).account
    }

    /** Signs in and runs the initial sync as the app does after sign-in, which starts the watch. */
    private suspend fun signInAndSync(): AccountEntity {
        val account = signIn()
        // This call does not wait for the baseline sync to finish, so the next line polls for it.
        graph.initialSyncCoordinator.ensureInitialSyncIfNeeded("signed in")
        // takeIf turns false into null, so eventually keeps polling until the baseline sync
        // reports true.
        eventually { graph.dataCoordinator.isBaselineSyncComplete(account.id).takeIf { it } }
        return account
    }

    /**
     * Only the first emission of the DM list is read; a DM is matched by its title equal to the
     * peer address.
     */
    private suspend fun dm(account: AccountEntity, peer: String): ConversationEntity? =
        graph.dataCoordinator.observeConversationList(account.id, ConversationType.DM).first()
            .firstOrNull { it.title == peer }

    /**
     * Calls the probe every 100 ms until it returns non-null and yields that value; withTimeout
     * throws after 30 s. For example, a probe that returns null twice and then a value finishes
     * after about 200 ms.
     */
    private suspend fun <T : Any> eventually(probe: suspend () -> T?): T = withTimeout(30_000) {
        var value = probe()
        while (value == null) {
            delay(100)
            value = probe()
        }
        value
    }

    @Test
    fun initialSyncAfterPasswordSignInTurnsTheInboxIntoConversations() = runBlocking {
        deliver("ann@example.org", "Lunch", "Lunch at noon?")
        deliver("bob@example.org", "Report", "The report is attached.")
        // Two recipients make this a group conversation rather than a DM.
        deliver("carol@example.org", "Plan", "Plan for all of us", to = "$email, dave@example.org")

        val account = signInAndSync()

        val ann = dm(account, "ann@example.org")!!
        assertEquals(listOf("Lunch at noon?"), graph.database.messageDao().getForConversation(ann.id).map { it.body })
        // The synced mail counts as unread, so one message gives an unread count of 1.
        assertEquals(1, ann.unreadCount)
        assertEquals("bob@example.org", dm(account, "bob@example.org")?.title)
        val group = graph.dataCoordinator.observeConversationList(account.id, ConversationType.GROUP).first().single()
        assertEquals(listOf("Plan for all of us"), graph.database.messageDao().getForConversation(group.id).map { it.body })
    }

    @Test
    fun mailDeliveredWhileTheWatchIdlesArrivesWithoutARefresh() = runBlocking {
        val account = signInAndSync()
        // The test waits for ACTIVE and then one more second so the watch is idling when mail
        // arrives; the mail must then be picked up by the watch, not by the sync.
        eventually { graph.receiveCoordinator.state.takeIf { it == ReceiveConnectionState.ACTIVE } }
        delay(1_000)

        deliver("erin@example.org", "Hello", "Are you there?")

        val body = eventually {
            dm(account, "erin@example.org")?.let { graph.database.messageDao().getForConversation(it.id).singleOrNull()?.body }
        }
        assertEquals("Are you there?", body)
    }

    @Test
    fun aWatchWhoseConnectionDropsReconnectsAndCatchesUp() = runBlocking {
        val account = signInAndSync()
        eventually { graph.receiveCoordinator.state.takeIf { it == ReceiveConnectionState.ACTIVE } }
        delay(1_000)

        // The server drops every IMAP connection, the watch's among them, and listens again on its port.
        val imapSetup = ServerSetup(greenMail.imap.port, "localhost", ServerSetup.PROTOCOL_IMAP)
        greenMail.imap.stopService()
        // The new server shares the old one's managers, so users and mailboxes survive the
        // restart.
        val imap = ImapServer(imapSetup, greenMail.managers).apply { startService() }
        try {
            deliver("erin@example.org", "Back", "Still there?")

            val body = eventually {
                dm(account, "erin@example.org")?.let { graph.database.messageDao().getForConversation(it.id).singleOrNull()?.body }
            }
            assertEquals("Still there?", body)
        } finally {
            // This server was created separately from greenMail's own, so it is stopped here
            // whatever the outcome.
            imap.stopService()
        }
    }

    @Test
    fun newMailIsNotifiedOnceButNotForTheConversationOnScreenOrAMutedOne() = runBlocking {
        deliver("bob@example.org", "Hi", "first")
        deliver("carol@example.org", "Hi", "first")
        // The two earlier mails give two DMs at sign-in, which are then muted or put on screen.
        val account = signInAndSync()
        graph.dataCoordinator.setConversationMuted(dm(account, "bob@example.org")!!.id, true)
        graph.routerState.setVisibleConversation(dm(account, "carol@example.org")!!.id)
        // Granted before the watched deliveries, so their notifications can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        eventually { graph.receiveCoordinator.state.takeIf { it == ReceiveConnectionState.ACTIVE } }
        delay(1_000)

        // One mail each goes to the muted DM, to the visible DM and from a new sender; only the
        // new sender should be notified.
        for (sender in listOf("bob", "carol", "dave")) deliver("$sender@example.org", "Again", "from $sender")

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // singleOrNull stays null while there are zero or several notifications, so this waits for
        // exactly one.
        val notification = eventually { notifications.allNotifications.singleOrNull() }
        assertEquals("dave@example.org", notification.extras.getString("android.title"))
        assertEquals("from dave", notification.extras.getString("android.text"))
        // Carol's mail in the same pass was handled (suppressed), so a later pass posts nothing more.
        delay(2_000)
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun markingAConversationReadSetsSeenOnTheServer() = runBlocking {
        deliver("ann@example.org", "Lunch", "Lunch at noon?")
        val account = signIn()
        // The initial sync is run directly, not through the initial sync coordinator.
        graph.syncEngine.performInitialSync(account.id)
        val ann = dm(account, "ann@example.org")!!

        // As the conversation screen does when it opens.
        graph.dataCoordinator.markConversationRead(ann.id)
        // The local mark comes first; the syncer then pushes SEEN for the messages that the mark
        // left pending.
        graph.conversationReadSyncer.syncConversationRead(ann.id)

        val inbox = greenMail.managers.imapHostManager.getInbox(greenMail.userManager.getUser(email))
        assertEquals(listOf(true), inbox.messages.map { it.isSet(Flags.Flag.SEEN) })
        // Nothing is left pending, so the next opening pushes nothing again.
        assertEquals(emptyList<String>(), graph.database.messageDao().getPendingReadMessages(ann.id).map { it.body })
    }

    @Test
    fun deletingAConversationMovesItsMailToTheServersTrash() = runBlocking {
        val user = greenMail.userManager.getUser(email)
        // The Trash mailbox must exist on the server before deletion, as the destination of the
        // move.
        val trash = greenMail.managers.imapHostManager.createMailbox(user, "Trash")
        deliver("ann@example.org", "Lunch", "Lunch at noon?")
        deliver("bob@example.org", "Report", "Numbers")
        val account = signIn()
        graph.syncEngine.performInitialSync(account.id)

        graph.conversationDeletionSyncer.deleteConversation(dm(account, "ann@example.org")!!.id)

        val inbox = greenMail.managers.imapHostManager.getInbox(user)
        // Polls for up to 30 s until the trash holds exactly one message.
        eventually { trash.messageCount.takeIf { it == 1 } }
        // nonDeletedMessages leaves out inbox messages that are only flagged as deleted, so a
        // moved message that has not been expunged is not counted.
        assertEquals(listOf("Numbers"), inbox.nonDeletedMessages.map { GreenMailUtil.getBody(it.mimeMessage).trim() })
        assertEquals(listOf("Lunch"), trash.messages.map { it.mimeMessage.subject })
        assertEquals(null, dm(account, "ann@example.org"))
    }

    @Test
    fun backgroundRefreshWorkerRunsARefresh() = runBlocking {
        val account = signIn()
        graph.syncEngine.performInitialSync(account.id)
        deliver("erin@example.org", "Later", "Arrived while away")

        // The worker is built and run inline through doWork rather than enqueued, so its result is
        // returned in this coroutine.
        val result = TestListenableWorkerBuilder<SyncRefreshWorker>(app).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals("Arrived while away", graph.database.messageDao().getForConversation(dm(account, "erin@example.org")!!.id).single().body)
        // The chain goes on: the next run is queued.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("emailchat.background.refresh").get().size)
    }
}
