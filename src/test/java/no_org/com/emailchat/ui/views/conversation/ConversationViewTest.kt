/*
 * Each test opens one conversation through a NavHost it composes itself, with the conversation and
 * image viewer routes fed by the application's appGraph. setUp empties the shared database and
 * stores one account with its password. Helpers either deliver mail into that account's GreenMail
 * inbox and run the initial sync, or create the DM directly, and then navigate to it. Results are
 * checked on both sides of the server: what the screen shows, what the database holds, and what
 * arrived in Bob's GreenMail inbox.
 */
package no_org.com.emailchat.ui.views.conversation

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.icegreen.greenmail.util.GreenMailUtil
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.EmailChatApplication
import no_org.com.emailchat.services.CreateDmResult
import no_org.com.emailchat.services.MailHost
import no_org.com.emailchat.services.MailHost.EMAIL
import no_org.com.emailchat.services.MailHost.PASSWORD
import no_org.com.emailchat.services.PasswordCredential
import no_org.com.emailchat.ui.theme.EmailChatTheme
import no_org.com.emailchat.ui.views.main.AppDestination
import no_org.com.emailchat.ui.views.main.ConversationRouteContent
import no_org.com.emailchat.ui.views.main.ImageViewerDestination
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The conversation screen on the graph the real EmailChatApplication builds, behind the routes it
 * is reached by, against GreenMail: tester@ chats with Bob.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationViewTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The application context is cast to EmailChatApplication to reach its appGraph. The database,
     * sync engine, data coordinator and router state used by every helper below come from that one
     * graph.
     */
    private val appGraph = (context as EmailChatApplication).appGraph
    /**
     * JUnit makes a new test instance per test method, so each test gets its own GreenMail server,
     * which tearDown stops.
     */
    private val greenMail = MailHost.startGreenMail()
    private val account = MailHost.account(greenMail)

    @Before
    fun setUp() {
        MailHost.prepareDevice(context)
        // The database work runs on the IO dispatcher, and runBlocking keeps setUp from returning
        // before the rows exist.
        runBlocking(Dispatchers.IO) {
            // The database is the app's own file, kept by its singleton from test to test.
            appGraph.database.clearAllTables()
            appGraph.database.accountDao().insertAccount(account)
            // The credential is stored under account.id, the same id the sync and DM helpers below
            // pass to the app.
            appGraph.credentialStore.storePasswordCredential(account.id, PasswordCredential(EMAIL, PASSWORD))
        }
    }

    /** The app's IMAP sessions end with the server; closing them here would wait on the main looper. */
    @After
    fun tearDown() = greenMail.stop()

    @Test
    fun syncedConversationShowsItsMessagesAndIsTheVisibleOne() {
        val id = receiveFromBob(textMail("m1", 10, "Lunch at noon?"), textMail("m2", 11, "Or rather at one?"))
        showConversation(id)

        waitForText("Lunch at noon?")
        waitForText("Or rather at one?")
        // Showing the route records the conversation as the visible one in routerState, which is
        // read back here.
        assertEquals(id, appGraph.routerState.visibleConversationId.value)
    }

    @Test
    fun textsSentBackToBackReachBobAndShowAsSent() {
        showConversation(dmWithBob())

        compose.onNode(hasSetTextAction()).performTextInput("Hi Bob, lunch at noon?")
        compose.onNodeWithContentDescription("Send").performClick()

        // The first send is checked on the server before the second is typed, so the second send
        // overlaps whatever work the first one leaves running.
        val received = waitForMailToBob()
        assertEquals("Hi Bob, lunch at noon?", GreenMailUtil.getBody(received).trim())
        // Sent as soon as the first has gone out, while its flush may still be running
        compose.onNode(hasSetTextAction()).performTextInput("I'll bring the thermos.")
        compose.onNodeWithContentDescription("Send").performClick()
        // waitForIdle inside the condition lets main-looper work run between polls. The polling
        // stops once Bob's inbox holds two mails.
        compose.waitUntil(20_000) { compose.waitForIdle(); bobInbox().size == 2 }
        assertTrue(GreenMailUtil.getBody(bobInbox()[1]).startsWith("I'll bring the thermos."))
        // Two Sent labels on screen mean that both messages were marked sent in the conversation,
        // not only delivered to the server.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Sent")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun replyQuotesItsMessageInTheSentMail() {
        showConversation(receiveFromBob(textMail("plan-1", 10, "Shall we meet on Monday?")))

        waitForText("Shall we meet on Monday?")
        // A long press opens the message's action menu, which offers Reply.
        compose.onNodeWithText("Shall we meet on Monday?").performTouchInput { longClick() }
        compose.onNodeWithText("Reply").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Monday works.")
        compose.onNodeWithContentDescription("Send").performClick()

        val received = waitForMailToBob()
        // The reply's In-Reply-To must carry the Message-ID that textMail built from plan-1, and
        // single() also fails if the header appears more than once.
        assertEquals("<plan-1@example.test>", received.getHeader("In-Reply-To").single())
        val body = GreenMailUtil.getBody(received)
        assertTrue(body, body.startsWith("Monday works."))
        // The quoted original appears in the body prefixed with "> ", after the typed reply.
        assertTrue(body, body.contains("> Shall we meet on Monday?"))
    }

    @Test
    fun pickedPhotoReachesBobAsAnAttachment() {
        showConversation(dmWithBob())
        // The device's gallery stand-in: a photo served through the app's own FileProvider.
        val photo = File(context.filesDir, "media_cache/beach.png").apply { parentFile!!.mkdirs(); writeBytes(PNG) }
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths, so the photo is written under filesDir/media_cache for this authority
        // to serve.
        val uri = FileProvider.getUriForFile(context, "no_org.com.emailchat.fileprovider", photo)

        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("Photo").performClick()
        val activity = shadowOf(compose.activity)
        // Robolectric records the picker launch instead of showing it. receiveResult hands that
        // same intent back with RESULT_OK and the photo's content URI, as a picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitForText("beach.png")
        compose.onNodeWithContentDescription("Send").performClick()

        val parts = waitForMailToBob().content as MimeMultipart
        // The mail is multipart with a text part and an attachment. The attachment is the one part
        // with a file name, and single() fails if there are none or several.
        val part = (0 until parts.count).map(parts::getBodyPart).single { it.fileName != null }
        assertEquals("beach.png", part.fileName)
        assertTrue(part.contentType, part.contentType.startsWith("image/png"))
        // The attachment must hold exactly the PNG bytes that were written, not a re-encoded
        // image.
        assertTrue(PNG.contentEquals(part.inputStream.readBytes()))
    }

    @Test
    fun tappingAReceivedImageOpensTheViewer() {
        showConversation(receiveFromBob(imageMail()))

        // The received attachment shows in the chat labelled Image. Tapping it must lead to the
        // viewer route, identified below by the file name, a Share action and no composer Send
        // button.
        waitForText("Image")
        compose.onNodeWithText("Image").performClick()

        waitForText("beach.png")
        compose.onNodeWithContentDescription("Share").assertExists()
        compose.onNodeWithContentDescription("Send").assertDoesNotExist()
    }

    @Test
    fun blankTextSendsNothing() {
        val id = dmWithBob()
        showConversation(id)

        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // The button must be disabled for whitespace-only text, and the click afterwards confirms
        // that pressing it still sends nothing.
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled().performClick()
        compose.waitForIdle()

        runBlocking(Dispatchers.IO) {
            // Nothing was stored for the conversation and nothing reached the server.
            assertTrue(appGraph.database.messageDao().getForConversation(id).isEmpty())
        }
        assertTrue(bobInbox().isEmpty())
    }

    /**
     * The cast throws ClassCastException if createOrFindDm gives any result other than
     * OpenConversation, so a refused DM fails the test here.
     */
    private fun dmWithBob(): UUID = runBlocking {
        (appGraph.dataCoordinator.createOrFindDm(account.id, BOB) as CreateDmResult.OpenConversation).conversationId
    }

    /** Delivers the mails to tester's inbox, syncs the account as sign-in does, and returns Bob's chat. */
    private fun receiveFromBob(vararg mails: String): UUID {
        val tester = greenMail.userManager.getUser(EMAIL)
        // The mails are put straight into tester's GreenMail mailbox without SMTP, and the sync is
        // then run by hand.
        mails.forEach { tester.deliver(GreenMailUtil.newMimeMessage(it)) }
        runBlocking { appGraph.syncEngine.performInitialSync(account.id) }
        return dmWithBob()
    }

    /** The routes MainTabView declares for a conversation and its image viewer. */
    private fun showConversation(conversationId: UUID) {
        compose.setContent {
            EmailChatTheme {
                val navController = rememberNavController()
                NavHost(navController, startDestination = "start") {
                    composable("start") {
                        // LaunchedEffect(Unit) runs once while start is composed, so the
                        // conversation route is pushed a single time on top of start.
                        LaunchedEffect(Unit) { navController.navigate(AppDestination.conversation("dm", conversationId.toString())) }
                    }
                    composable(
                        AppDestination.conversationPattern(),
                        arguments = listOf(navArgument("messageId") { type = NavType.StringType; nullable = true }),
                    ) { ConversationRouteContent(appGraph.routerState, navController, appGraph)(this, it) }
                    composable(AppDestination.imageViewerPattern()) { ImageViewerDestination(appGraph, navController)(this, it) }
                }
            }
        }
    }

    private fun waitForText(text: String) {
        // onAllNodes gives an empty list instead of failing when nothing matches, so the condition
        // can be polled for up to 20 seconds.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun bobInbox(): List<MimeMessage> {
        // A missing GreenMail user for Bob is treated as an empty inbox.
        val bob = greenMail.userManager.getUserByEmail(BOB) ?: return emptyList()
        return greenMail.managers.imapHostManager.getInbox(bob).messages.map { it.mimeMessage }
    }

    private fun waitForMailToBob(): MimeMessage {
        // The view model's work resumes on the main looper, which only the rule's idling runs.
        compose.waitUntil(30_000) { compose.waitForIdle(); bobInbox().isNotEmpty() }
        // single() also fails if more than one mail reached Bob.
        return bobInbox().single()
    }

    /**
     * trimIndent strips the indentation so each header starts at column zero, and the blank line
     * separates the headers from the body as MIME requires.
     */
    private fun textMail(id: String, hour: Int, text: String) = """
        From: Bob <$BOB>
        To: $EMAIL
        Subject: Monday
        Date: Mon, 3 Feb 2025 $hour:00:00 +0000
        Message-ID: <$id@example.test>
        Content-Type: text/plain; charset=UTF-8

        $text
    """.trimIndent()

    /**
     * One multipart/mixed mail whose only part is the PNG in base64, marked as an attachment named
     * beach.png.
     */
    private fun imageMail() = """
        From: Bob <$BOB>
        To: $EMAIL
        Subject: Beach
        Date: Mon, 3 Feb 2025 10:00:00 +0000
        Message-ID: <beach-1@example.test>
        MIME-Version: 1.0
        Content-Type: multipart/mixed; boundary="mixed"

        --mixed
        Content-Type: image/png
        Content-Disposition: attachment; filename="beach.png"
        Content-Transfer-Encoding: base64

        ${java.util.Base64.getEncoder().encodeToString(PNG)}
        --mixed--
    """.trimIndent()

    private companion object {
        const val BOB = "bob@example.test"

        /** A 1×1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
        )
    }
}
