/*
 * Drives the signed-in app under Robolectric with a GreenMail server behind it, checking both what
 * the screens show and what host.appGraph's database, data store and receive coordinator hold.
 * Before each test, three messages are put straight into the mailbox, the user signs in through
 * the manual form, and the test waits until the sync lists Bob. The tests then go through the
 * tabs, list menus, incoming intents, settings screens and a second account. Work runs
 * asynchronously, so each step waits for text or state rather than checking at once.
 */
package no_org.com.emailchat.ui

import android.content.Intent
import android.net.Uri
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.icegreen.greenmail.util.GreenMailUtil
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.AppHost
import no_org.com.emailchat.AppRouterState
import no_org.com.emailchat.MainActivity
import no_org.com.emailchat.R
import no_org.com.emailchat.channelInviteLink
import no_org.com.emailchat.models.ChannelEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.services.MailHost.EMAIL
import no_org.com.emailchat.services.MailHost.PASSWORD
import no_org.com.emailchat.services.ReceiveConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain puts host outside the compose rule, so host is set up before the activity launches
     * and torn down after it closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /** A chat with Bob (a photo attached), a group thread and a channel post wait in the inbox. */
    @Before
    fun signInWithMailWaiting() {
        val inbox = host.greenMail.userManager.getUser(EMAIL)
        // Delivering into the mailbox skips SMTP, so the mail is there before sign-in. trimIndent
        // strips the constants' shared indent so the headers start at the line start.
        listOf(DM_WITH_PHOTO, GROUP, CHANNEL).forEach { inbox.deliver(GreenMailUtil.newMimeMessage(it.trimIndent())) }
        compose.signIn(host.greenMail)
        // Every test starts after the first sync has listed the DM.
        compose.waitForText(BOB)
    }

    @Test
    fun afterTheSyncEachTabListsItsConversations() {
        compose.onNode(tab("Groups")).performClick()
        compose.waitForText("Plans")
        compose.onNode(tab("Channels")).performClick()
        compose.waitForText("News")
        compose.onNode(tab("Chats")).performClick()
        compose.waitForText(BOB)
    }

    @Test
    fun pinMuteAndArchiveActOnTheList() {
        // Read first so the id is at hand for the database check once the row has left the list.
        val conversation = dm()
        // Each call long-presses Bob's row afresh to open the menu, then taps the entry.
        fun menuAction(label: Int) {
            compose.onNodeWithText(BOB).performTouchInput { longClick() }
            compose.onNodeWithText(text(label)).performClick()
        }
        menuAction(R.string.action_pin)
        menuAction(R.string.action_mute)
        compose.onNodeWithText(BOB).performTouchInput { longClick() }
        // The menu names the opposite actions now.
        compose.waitForText(text(R.string.action_unpin))
        compose.waitForText(text(R.string.action_unmute))
        // The swipe row holds an Archive button of its own behind the row.
        compose.onNode(hasText(text(R.string.action_archive)) and hasAnyAncestor(isPopup())).performClick()

        // The row going away is the first sign that the archive took effect.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(BOB).fetchSemanticsNodes().isEmpty() }
        val archived = runBlocking { host.appGraph.database.conversationDao().getById(conversation.id) }!!
        // All three flags must hold at once, so archiving did not clear the pin or the mute.
        assertTrue(archived.isPinned && archived.isMuted && archived.isArchived)

        // The chat muted from the list is listed under Notifications at once.
        openFromSettings(R.string.settings_notifications_title)
        compose.waitForText(BOB)
    }

    @Test
    fun newChatAndAddMembersListTheContactsTheSyncStored() {
        compose.onNodeWithContentDescription(text(R.string.new_chat_title)).performClick()
        // The new-chat screen has no tab bar, so the Chats tab disappearing marks the navigation
        // as done.
        compose.waitUntil(10_000) { compose.onAllNodes(tab("Chats")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText(BOB)

        // Back presses are dispatched on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNode(tab("Groups")).performClick()
        compose.onNodeWithContentDescription(text(R.string.new_group_title)).performClick()
        compose.onNodeWithText(text(R.string.action_add_member)).performClick()
        compose.waitForText(BOB)

        // Opened again, the list reloads; a query typed while the database read is held filters what it returns.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Each disk-IO task waits on this latch, so the member list's read cannot finish before
        // the query is typed.
        val release = CountDownLatch(1)
        val io = DefaultTaskExecutor()
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            // The wait happens on an IO thread, so the main looper keeps running while the read is
            // held.
            override fun executeOnDiskIO(runnable: Runnable) = io.executeOnDiskIO { release.await(); runnable.run() }
            override fun postToMainThread(runnable: Runnable) = io.postToMainThread(runnable)
            override fun isMainThread() = io.isMainThread
        })
        // The finally block releases the latch and passing null restores the default executor even
        // if typing fails. Otherwise IO threads would stay blocked and later tests would inherit
        // the delegate.
        try {
            compose.onNodeWithText(text(R.string.action_add_member)).performClick()
            compose.onNode(hasSetTextAction()).performTextInput("carol")
        } finally {
            release.countDown()
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        compose.waitForText(CAROL)
        // Bob is filtered out, so the query was applied to results that arrived after it was
        // typed.
        assertTrue(compose.onAllNodesWithText(BOB).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aColdStartWithAnInviteLinkShowsTheSubscribeConfirmation() {
        // The running activity is closed so the invite arrives through a fresh launch, not
        // onNewIntent.
        compose.activityRule.scenario.close()
        val channel = ChannelEntity(name = "Harbour News", adminEmail = "anna@example.org", isPublic = true)
        // An explicit intent for MainActivity carrying the invite link as its data.
        val invite = Intent(Intent.ACTION_VIEW, Uri.parse(channelInviteLink(channel, "t1")), host.app, MainActivity::class.java)
        // use closes the new scenario once the channel's name shows.
        ActivityScenario.launch<MainActivity>(invite).use { compose.waitForText("Harbour News") }
    }

    @Test
    fun intentsOpenTheConversationOrTheSettingsTheyName() {
        val conversation = dm()
        // The ids travel as strings.
        val intent = Intent(compose.activity, MainActivity::class.java)
            .putExtra(AppRouterState.EXTRA_ACCOUNT_ID, conversation.accountId.toString())
            .putExtra(AppRouterState.EXTRA_CONVERSATION_ID, conversation.id.toString())
            .putExtra(AppRouterState.EXTRA_CONVERSATION_TYPE, "dm")
        // As a notification tap reaches the running (single-top) activity.
        val launchIntent = compose.activity.intent
        // Delivers the intent to the existing activity without creating a new one.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }

        val routerState = host.appGraph.routerState
        compose.waitFor { routerState.visibleConversationId.value == conversation.id }
        // The route was consumed once the conversation was shown.
        assertNull(routerState.pendingRoute.value)
        // The conversation route has no tab bar.
        compose.waitUntil(10_000) { compose.onAllNodes(tab("Chats")).fetchSemanticsNodes().isEmpty() }

        // A settings link leaves the conversation for the settings tab.
        val settings = Intent(Intent.ACTION_VIEW, Uri.parse("emailchat://settings"))
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, settings) }
        // The Settings tab is selected, not just present.
        compose.waitUntil(10_000) { compose.onAllNodes(tab("Settings") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // Leaving the conversation clears the visible one.
        assertNull(routerState.visibleConversationId.value)
        // The test's activity scenario knows its activity by the launch intent, which onNewIntent replaced.
        compose.runOnUiThread { compose.activity.intent = launchIntent }
    }

    @Test
    fun aSecondAccountIsAddedAndTheFirstSwitchedBackTo() {
        val receive = host.appGraph.receiveCoordinator
        // Taken before the account is added; a later, larger generation means a new watch was
        // started.
        val firstWatch = receive.watchGeneration
        // The login equals the address, and the shared PASSWORD lets the form's password field
        // work for this user too.
        host.greenMail.setUser(SECOND, SECOND, PASSWORD)
        // Sent before the account exists, so the first sync has to pick it up.
        GreenMailUtil.sendTextEmail(SECOND, "dave@example.org", "Hi", "Hello", host.greenMail.smtp.serverSetup)
        openFromSettings(R.string.settings_add_account)
        compose.onNodeWithText(text(R.string.provider_picker_other_email)).performClick()
        compose.fillManualForm(host.greenMail, SECOND)
        compose.onNodeWithText(text(R.string.manual_login_connect_button)).performScrollTo().performClick()

        // Adding the account also selects it.
        compose.waitFor { runBlocking { host.appGraph.dataStore.getSelectedAccount()?.emailAddress } == SECOND }
        compose.onNode(tab("Chats")).performClick()
        compose.waitForText("dave@example.org")
        // None of the first account's conversations are listed.
        assertTrue(compose.onAllNodesWithText(BOB).fetchSemanticsNodes().isEmpty())
        // The new account's live watch starts and shows new mail (given a moment to enter IDLE, as in SyncAndReceiveTest).
        compose.waitFor { receive.watchGeneration > firstWatch && receive.state == ReceiveConnectionState.ACTIVE }
        Thread.sleep(1_000)
        // Sent after the sync, so it can only arrive through the live watch.
        GreenMailUtil.sendTextEmail(SECOND, "erin@example.org", "Hey", "Live?", host.greenMail.smtp.serverSetup)
        compose.waitForText("erin@example.org")

        compose.onNode(tab("Settings")).performClick()
        // The tab keeps the scroll position that openFromSettings left, so the list is brought back to the row first.
        compose.waitFor { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(EMAIL)) }.isSuccess }
        // Picks the clickable account row, not other text showing the same address.
        compose.onNode(hasText(EMAIL) and hasClickAction()).performClick()
        compose.waitFor { runBlocking { host.appGraph.dataStore.getSelectedAccount()?.emailAddress } == EMAIL }
        compose.onNode(tab("Chats")).performClick()
        compose.waitForText(BOB)
    }

    @Test
    fun clearingTheMediaCacheInStorageSettingsEmptiesIt() {
        val attachments = host.appGraph.database.attachmentDao()
        // single() fails unless the DM holds exactly one attachment, the photo from setup.
        val photo = runBlocking { attachments.getByConversation(dm().id).single() }
        runBlocking { host.appGraph.attachmentService.getOrDownload(photo.id) }
        val cache = host.appGraph.mediaCacheManager.getCacheDirectory()
        // The download leaves exactly one file in the cache.
        assertEquals(1, cache.walk().count { it.isFile })

        openFromSettings(R.string.settings_storage_title)
        compose.onNodeWithText(text(R.string.settings_clear_cache)).performClick()
        compose.onNodeWithText(text(R.string.settings_clear_cache_confirm)).performClick()

        // Both the file and the attachment's stored localPath must be cleared.
        compose.waitFor { cache.walk().none { it.isFile } && runBlocking { attachments.getById(photo.id)!!.localPath == null } }
    }

    @Test
    fun removingTheOnlyAccountReturnsToOnboarding() {
        // The live watch is in IDLE (given a moment to enter it) when the account is removed.
        compose.waitFor { host.appGraph.receiveCoordinator.state == ReceiveConnectionState.ACTIVE }
        Thread.sleep(1_000)
        compose.onNode(tab("Settings")).performClick()
        compose.waitForText(EMAIL)
        // The icon opens a confirmation, and its text button below confirms.
        compose.onNodeWithContentDescription(text(R.string.action_remove_account)).performClick()
        compose.onNodeWithText(text(R.string.action_remove_account)).performClick()

        compose.waitForText(text(R.string.welcome_get_started_button))
        // The account row is deleted, not just deselected.
        assertNull(runBlocking { host.appGraph.database.accountDao().getAccountByEmail(EMAIL) })
    }

    @Test
    fun signingOutLeavesNoAccountAndANewStartShowsTheWelcomeScreen() {
        // Kept for its id, which is used after sign-out.
        val account = runBlocking { host.appGraph.dataStore.getSelectedAccount() }!!
        openFromSettings(R.string.settings_account_title)
        compose.waitForText(EMAIL)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.action_sign_out)))
        compose.onNodeWithText(text(R.string.action_sign_out)).performClick()
        // The dialog's confirm button has the same text, so it is picked by its dialog ancestor.
        compose.onNode(hasText(text(R.string.action_sign_out)) and hasAnyAncestor(isDialog())).performClick()

        compose.waitForText(text(R.string.welcome_get_started_button))
        assertTrue(runBlocking { host.appGraph.database.accountDao().getAccounts() }.isEmpty())
        // Signing out also drops the stored password and stops the receive connection.
        assertNull(host.appGraph.credentialStore.getPasswordCredential(account.id))
        assertEquals(ReceiveConnectionState.DISCONNECTED, host.appGraph.receiveCoordinator.state)
        compose.activityRule.scenario.close()
        // A new launch with no account shows the welcome screen again.
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText(text(R.string.welcome_get_started_button)) }
    }

    /** Taps the Settings tab, then the entry labelled [label], scrolled into view. */
    private fun openFromSettings(label: Int) {
        compose.onNode(tab("Settings")).performClick()
        // Scrolls first, since the entry may be off screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(label)))
        compose.onNodeWithText(text(label)).performClick()
    }

    /**
     * first() takes the current list, and single() fails unless exactly one DM exists.
     */
    private fun dm(): ConversationEntity = runBlocking {
        val account = host.appGraph.dataStore.getSelectedAccount()!!
        host.appGraph.dataCoordinator.observeConversationList(account.id, ConversationType.DM).first().single()
    }

    private companion object {
        const val BOB = "bob@example.org"
        const val CAROL = "carol@example.org"
        const val SECOND = "second@example.test"

        /**
         * A multipart message with a text part and a base64 image attachment, which the storage
         * test downloads.
         */
        const val DM_WITH_PHOTO = """
            From: Bob <bob@example.org>
            To: tester@example.test
            Subject: Photo
            Message-ID: <dm-1@example.org>
            MIME-Version: 1.0
            Content-Type: multipart/mixed; boundary="mixed"

            --mixed
            Content-Type: text/plain; charset=UTF-8

            Here is the photo.
            --mixed
            Content-Type: image/png
            Content-Disposition: attachment; filename="dot.png"
            Content-Transfer-Encoding: base64

            iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==
            --mixed--
        """

        /**
         * Carol appears only in this message, and the add-members list later finds her from it.
         * The thread is listed under the Groups tab.
         */
        const val GROUP = """
            From: Bob <bob@example.org>
            To: tester@example.test, carol@example.org
            Subject: Plans
            Message-ID: <group-1@example.org>
            Content-Type: text/plain; charset=UTF-8

            Shall we meet on Monday?
        """

        /**
         * The X-EmailChat-Channel headers put this post under the Channels tab as "News".
         */
        const val CHANNEL = """
            From: News <news@example.org>
            To: tester@example.test
            Subject: Issue 1
            Message-ID: <channel-1@example.org>
            X-EmailChat-Channel-ID: 3f2b8a4e-5c1d-4e7f-9a0b-1c2d3e4f5a6b
            X-EmailChat-Channel-Name: News
            Content-Type: text/plain; charset=UTF-8

            The first issue.
        """
    }
}
