/*
 * Tests screens that create or open conversations by composing only the destinations each test
 * needs in its own NavHost, with view models made by the application's appGraph and GreenMail as
 * the mail server. An account is set up by writing its row and credential straight into the
 * database. Each test then drives the screen with compose actions and checks the back stack, the
 * database or the GreenMail inboxes. View model work finishes on the main looper, so waits go
 * through awaitUntil, which keeps running that looper. tearDown stops the server and empties the
 * shared database so no rows carry into the next test.
 */
package no_org.com.emailchat.ui.views.main

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.EmailChatApplication
import no_org.com.emailchat.PendingRoute
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.services.CreateDmResult
import no_org.com.emailchat.services.ImportedContact
import no_org.com.emailchat.services.MailHost
import no_org.com.emailchat.services.PasswordCredential
import no_org.com.emailchat.ui.theme.EmailChatTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * New chat, group and channel, info screens, invite links and search, driven through their route
 * content with the view models the application's AppGraph makes, against GreenMail.
 */
@RunWith(RobolectricTestRunner::class)
class NewConversationsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The appGraph instance that every view model and route below is built from, and whose
     * database tearDown clears.
     */
    private val appGraph = ApplicationProvider.getApplicationContext<EmailChatApplication>().appGraph
    /**
     * JUnit makes a new instance per test, so each test starts its own GreenMail server.
     */
    private val greenMail = MailHost.startGreenMail()

    @After
    fun tearDown() {
        greenMail.stop()
        // The database is a process-wide singleton that outlives this test's application.
        runBlocking(Dispatchers.IO) { appGraph.database.clearAllTables() }
    }

    /** Stores the account and its password as sign-in does. */
    private fun signIn(email: String = MailHost.EMAIL, password: String = MailHost.PASSWORD): AccountEntity =
        runBlocking {
            MailHost.prepareDevice(compose.activity)
            // copy changes only the e-mail address and keeps the server settings that
            // MailHost.account gives for this GreenMail.
            val account = MailHost.account(greenMail).copy(emailAddress = email)
            appGraph.database.accountDao().insertAccount(account)
            // The credential's user name is the same address the account was given.
            appGraph.credentialStore.storePasswordCredential(account.id, PasswordCredential(email, password))
            account
        }

    private fun dmWith(account: AccountEntity, email: String): UUID = runBlocking {
        (appGraph.dataCoordinator.createOrFindDm(account.id, email) as CreateDmResult.OpenConversation).conversationId
    }

    /** Shows the given routes, with a stand-in conversation route, and navigates to [route]. */
    private fun showRoute(route: String, routes: NavGraphBuilder.(NavHostController) -> Unit): NavHostController {
        // lateinit because the controller is only assigned during setContent's composition; it is
        // set by the time runOnIdle calls navigate.
        lateinit var navController: NavHostController
        compose.setContent {
            navController = rememberNavController()
            EmailChatTheme {
                NavHost(navController, startDestination = "start") {
                    // The start destination draws nothing, so the screen stays empty until
                    // navigate runs.
                    composable("start") {}
                    routes(navController)
                    // Opening any conversation lands on this route, which only shows the id as
                    // text. Tests therefore read the opened conversation from the back stack, not
                    // from a real conversation screen.
                    composable(AppDestination.conversationPattern(), listOf(optional("messageId"))) { entry ->
                        Text("Conversation ${entry.arguments?.getString("id")}")
                    }
                }
            }
        }
        // runOnIdle waits until the first composition has set up the NavHost, then navigates on
        // the UI thread.
        compose.runOnIdle { navController.navigate(route) }
        // The second wait lets the target route compose before the test starts acting on it.
        compose.waitForIdle()
        // The controller is returned so tests can read and change the back stack.
        return navController
    }

    private fun optional(name: String): NamedNavArgument = navArgument(name) {
        type = NavType.StringType
        nullable = true
    }

    /**
     * Waits for work that ends on the main looper (view model coroutines resume there after the
     * database or the mail server answered), running the looper and its clock in between.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            // check throws IllegalStateException with this message once 20 wall-clock seconds have
            // passed without the condition holding.
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            Thread.sleep(20)
            // The real sleep gives work on other threads time to progress. idleFor then advances
            // the main looper's clock by 20 ms and runs whatever has become due, including delayed
            // posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * With substring = false the whole text must match. onAllNodes gives an empty list rather than
     * failing when nothing is found.
     */
    private fun shown(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Sends [text] through the conversation's view model, as its composer does. */
    private fun send(conversationId: UUID, text: String) {
        // A fresh view model from appGraph, separate from any screen. waitForIdle runs pending
        // main-looper work before the draft is set.
        val conversation = appGraph.makeConversationViewModel(conversationId)
        compose.waitForIdle()
        conversation.updateDraft(text)
        // updateDraft must come first, since sendMessage is called with no text of its own.
        conversation.sendMessage()
    }

    /**
     * Null unless the top entry is the conversation route; its id argument is then parsed, and
     * UUID.fromString throws for a string that is not a UUID.
     */
    private fun openedConversationId(navController: NavHostController): UUID? =
        navController.currentBackStackEntry?.takeIf { it.destination.route == AppDestination.conversationPattern() }
            ?.arguments?.getString("id")?.let(UUID::fromString)

    /**
     * The messages are read from GreenMail's in-memory inbox for that address, not over IMAP.
     */
    private fun inbox(email: String) =
        greenMail.managers.imapHostManager.getInbox(greenMail.userManager.getUserByEmail(email)).messages

    @Test
    fun chatStartedByEmailAddressSendsAMailThatReachesTheServer() {
        val account = signIn()
        val contacts = appGraph.makeContactsViewModel(account.id)
        val navController = showRoute(AppDestination.NEW_CHAT) { nav ->
            composable(AppDestination.NEW_CHAT) { NewChatDestination(contacts, nav)(this, it) }
        }

        compose.onNodeWithText("E-mail address").performTextInput("bob@example.test")
        compose.onNodeWithText("Start chat").performClick()
        // The route only changes to a conversation once the chat exists, so a non-null id is the
        // success signal.
        awaitUntil { openedConversationId(navController) != null }
        send(openedConversationId(navController)!!, "Hi Bob, lunch at noon?")

        awaitUntil { greenMail.receivedMessages.isNotEmpty() }
        // Only one mail is sent, so waiting for any received message is enough; the plain text
        // content is compared after trimming.
        assertEquals("Hi Bob, lunch at noon?", inbox("bob@example.test").single().mimeMessage.content.toString().trim())
    }

    @Test
    fun chatWithOneselfIsRefusedAndTheFormStays() {
        val account = signIn()
        val contacts = appGraph.makeContactsViewModel(account.id)
        val navController = showRoute(AppDestination.NEW_CHAT) { nav ->
            composable(AppDestination.NEW_CHAT) { NewChatDestination(contacts, nav)(this, it) }
        }

        // The account's own address in upper case, so the refusal cannot depend on letter case.
        compose.onNodeWithText("E-mail address").performTextInput(MailHost.EMAIL.uppercase())
        compose.onNodeWithText("Start chat").performClick()
        awaitUntil { shown("Cannot start a DM with yourself") }
        // Still on NEW_CHAT: the refusal left the form without navigating.
        assertEquals(AppDestination.NEW_CHAT, navController.currentBackStackEntry?.destination?.route)
    }

    @Test
    fun groupCreatedWithTwoMembersDeliversItsMessageToBoth() {
        val account = signIn()
        // The two imported contacts are the candidates that the Add members screen lists.
        runBlocking {
            appGraph.dataCoordinator.importContacts(
                account.id,
                listOf(ImportedContact("carol@example.test", "Carol", "Jones"), ImportedContact("dave@example.test", "Dave", "Smith")),
            )
        }
        val newGroup = appGraph.makeNewGroupViewModel(account.id)
        val addMembers = appGraph.makeAddMembersViewModel(account.id)
        val navController = showRoute(AppDestination.NEW_GROUP) { nav ->
            composable(AppDestination.NEW_GROUP) { NewGroupDestination(newGroup, addMembers, nav)(this, it) }
            composable(AppDestination.ADD_MEMBERS) { AddMembersDestination(newGroup, addMembers, nav)(this, it) }
        }

        compose.onNodeWithText("Group name").performTextInput("Lunch club")
        compose.onNodeWithText("Add member").performClick()
        // Waiting for the second name means the contact list has loaded before either name is
        // tapped.
        awaitUntil { shown("Dave Smith") }
        compose.onNodeWithText("Carol Jones").performClick()
        compose.onNodeWithText("Dave Smith").performClick()
        // The button label counts the selections, which is 2 after two taps.
        compose.onNodeWithText("Add 2 members").performClick()
        compose.onNodeWithText("2 members selected").assertExists()
        // Both view models are shared by the two routes, so the members picked on ADD_MEMBERS are
        // still there when the group is created.
        compose.onNodeWithText("Create group").performClick()
        awaitUntil { openedConversationId(navController) != null }
        send(openedConversationId(navController)!!, "Pizza on Friday?")

        // receivedMessages counts the stored copies across all inboxes, so 2 means each member's
        // inbox got one.
        awaitUntil { greenMail.receivedMessages.size == 2 }
        for (member in listOf("carol@example.test", "dave@example.test")) {
            val mail = inbox(member).single().mimeMessage
            // Each copy lists both members as recipients, so the group message was sent as one
            // mail addressed to everyone.
            assertEquals(setOf("carol@example.test", "dave@example.test"), mail.allRecipients.map { it.toString() }.toSet())
        }
    }

    @Test
    fun channelInviteLinkOpenedOnASecondAccountSendsTheSubscribeRequestToTheAdmin() {
        val admin = signIn()
        // A second GreenMail user, so the subscriber account can sign in with its own password.
        greenMail.setUser("sub@example.test", "sub@example.test", "secret-2")
        // The subscriber is a second account row next to the admin's, both kept in the same
        // database.
        val subscriber = signIn("sub@example.test", "secret-2")
        val newChannel = appGraph.makeNewChannelViewModel(admin.id)
        val subscribe = appGraph.makeSubscribeConfirmationViewModel(subscriber.id)
        val navController = showRoute(AppDestination.NEW_CHANNEL) { nav ->
            composable(AppDestination.NEW_CHANNEL) { MainTabViewNewChannelContent(newChannel, nav) }
            composable(AppDestination.channelInfoPattern()) { ChannelInfoDestination(nav, appGraph)(this, it) }
            // Both link and channelName are optional string arguments of the invite link route.
            composable(AppDestination.inviteLinkPattern(), listOf(optional("link"), optional("channelName"))) {
                MainTabInviteLinkEntry(nav)(this, it)
            }
            composable(
                AppDestination.subscribeConfirmationPattern(),
                listOf(navArgument("isPublic") { type = NavType.BoolType }),
            ) { MainTabSubscribeConfirmationEntry(subscribe, nav)(this, it) }
        }

        // Admin: a new channel, its info screen, the invite link.
        compose.onNodeWithText("Channel name").performTextInput("R&D News")
        compose.onNodeWithText("Create channel").performClick()
        awaitUntil { openedConversationId(navController) != null }
        // The channel info route is opened for the conversation id that creating the channel
        // navigated to.
        compose.runOnIdle { navController.navigate(AppDestination.channelInfo(openedConversationId(navController).toString())) }
        awaitUntil { shown("R&D News") }
        compose.onNodeWithText("Invite link").performClick()
        // The invite link is the node whose text contains this scheme. The full text is read from
        // the Text semantics property, a list whose single() fails if the node holds more than one
        // string.
        awaitUntil { shown("emailchat:", substring = true) }
        val link = compose.onNode(hasText("emailchat:", substring = true)).fetchSemanticsNode()
            .config.getOrNull(SemanticsProperties.Text)!!.single().text

        // Second account: the link as a deep-link intent, then the confirmation screen.
        val invite = appGraph.routerState.routeIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))) as PendingRoute.ChannelInvite
        // routeIntent parses the link as an ACTION_VIEW deep link. The cast fails unless it was
        // recognised as a channel invite, whose fields then fill the confirmation route.
        compose.runOnIdle {
            navController.navigate(
                AppDestination.subscribeConfirmation(invite.channelId, invite.adminEmail, invite.channelName, invite.isPublic),
            )
        }
        compose.onNodeWithText("Join channel").assertExists()
        compose.onNodeWithText("R&D News").assertExists()
        // The confirmation names the admin, which is the first account's address.
        compose.onNodeWithText(MailHost.EMAIL).assertExists()
        compose.onNodeWithText("Subscribe").performClick()
        awaitUntil { shown("Request sent") }

        awaitUntil { greenMail.receivedMessages.isNotEmpty() }
        // The subscribe request lands in the admin's inbox, sent from the subscriber's address
        // with the channel name in its subject.
        val request = inbox(MailHost.EMAIL).single().mimeMessage
        assertEquals("[Channel] Subscribe request: R&D News", request.subject)
        assertEquals(listOf("sub@example.test"), request.from.map { it.toString() })
    }

    @Test
    fun contactRenamedInDmInfoShowsItsNewNameInTheChatList() {
        val account = signIn()
        // A DM whose contact has no name yet, so its title changes only through the edit below.
        val conversationId = dmWith(account, "erin@example.test")
        showRoute(AppDestination.dmInfo(conversationId.toString())) { nav ->
            composable(AppDestination.dmInfoPattern()) { DMInfoRouteContent(nav, appGraph)(this, it) }
        }

        awaitUntil { shown("Edit contact") }
        compose.onNodeWithText("Edit contact").performClick()
        compose.onNodeWithText("First name").performTextInput("Erin")
        // Worked through: Erin plus " Hale " must be saved and shown as Erin Hale, so the stored
        // last name is trimmed.
        compose.onNodeWithText("Last name").performTextInput(" Hale ")
        compose.onNodeWithText("Save").performClick()
        awaitUntil { shown("Erin Hale") }

        val chats = appGraph.makeChatListViewModel(account.id)
        var titles: List<String?> = emptyList()
        // collect does not end on its own. It runs in the view model's scope and titles keeps the
        // latest emission.
        chats.viewModelScope.launch { chats.conversations.collect { list -> titles = list.map { it.title } } }
        awaitUntil { titles.isNotEmpty() }
        // Exactly one conversation exists, and its title is the edited name.
        assertEquals(listOf("Erin Hale"), titles)
    }

    @Test
    fun searchFindsASentMessageAndOpensItsConversationAtThatMessage() {
        val account = signIn()
        val conversationId = dmWith(account, "fay@example.test")
        // The message is sent and its arrival at the server awaited before search is shown, so the
        // message exists when the query runs.
        send(conversationId, "Board meeting moved to Thursday")
        awaitUntil { greenMail.receivedMessages.isNotEmpty() }
        val navController = showRoute(AppDestination.SEARCH) { nav ->
            composable(AppDestination.searchPattern(), listOf(optional("conversationId"))) {
                SearchDestination(account.id, nav, appGraph)(this, it)
            }
        }

        // The lower-case query must match "Thursday", so the search ignores case.
        compose.onNodeWithText("Search all chats").performTextInput("thursday")
        awaitUntil { shown("Board meeting moved to Thursday") }
        compose.onNodeWithText("Board meeting moved to Thursday").performClick()
        awaitUntil { openedConversationId(navController) == conversationId }
        // The message id stored for that body is looked up through the DAO and compared with the
        // route's messageId argument.
        val messageId = runBlocking { appGraph.database.messageDao().searchByBody(account.id, "thursday", 1) }.single().id
        assertEquals(messageId.toString(), navController.currentBackStackEntry?.arguments?.getString("messageId"))
        // The search screen is replaced, so Back leaves the conversation for where search was opened.
        assertEquals("start", navController.previousBackStackEntry?.destination?.route)
    }
}
