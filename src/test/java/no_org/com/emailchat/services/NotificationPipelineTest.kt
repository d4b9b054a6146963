/*
 * Follows stored inbound mail to a posted notification and back to an app route. Three incoming
 * messages from three senders become three DM conversations through DataCoordinator. One
 * conversation is set as visible through AppRouterState and another is muted, and then
 * NotificationPipeline processes the same time window twice. Exactly one notification must be
 * posted, and its content intent, passed back through the router, must name Bob's conversation and
 * message.
 */
package no_org.com.emailchat.services

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.AppRouterState
import no_org.com.emailchat.PendingRoute
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.ProviderType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPipelineTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(context, EmailChatDatabase::class.java).build()

    @After
    fun close() = db.close()

    @Test
    fun newMailIsNotifiedOnceButNotForTheVisibleOrAMutedConversation() = runBlocking {
        val account = AccountEntity(
            emailAddress = "ann@example.org",
            displayName = "Ann",
            imapHost = "localhost",
            smtpHost = "localhost",
            providerType = ProviderType.CUSTOM,
        )
        db.accountDao().insertAccount(account)
        // Joined as AppGraph joins them.
        val dataCoordinator = DataCoordinator(db, NoCredentials, MediaCacheManager(context))
        val routerState = AppRouterState()
        // NotificationService reads the router's visible-conversation state; setting Carol's
        // conversation as visible below is how her notification gets suppressed.
        val notificationService = NotificationService(context, routerState.visibleConversationId)
        val pipeline = NotificationPipeline(dataCoordinator, notificationService)
        // The notification channels are registered before anything is posted.
        notificationService.registerNotificationChannels()
        // Before the grant the service asks for the permission; after POST_NOTIFICATIONS is
        // granted it no longer does.
        assertTrue(notificationService.shouldRequestNotificationPermission())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(notificationService.shouldRequestNotificationPermission())

        // uids 1 to 3, one second apart, each from a different sender, so each message lands in
        // its own DM conversation.
        val records = listOf("bob", "carol", "dave").mapIndexed { index, name ->
            MessageFetchResult(
                uid = index + 1,
                mailboxName = "INBOX",
                internalDate = Instant.ofEpochSecond(1_700_000_000L + index),
                flags = emptyList(),
                subject = "Hello",
                senderEmail = "$name@example.org",
                recipientEmails = listOf("ann@example.org"),
                messageId = "<m$index@example.org>",
            )
        }
        dataCoordinator.persistInboundMetadata(records, account.id)
        // Conversation titles are the sender addresses, so the map is keyed by address.
        val dms = dataCoordinator.observeConversationList(account.id, ConversationType.DM).first()
            .associateBy { it.title }
        routerState.setVisibleConversation(dms.getValue("carol@example.org").id)
        dataCoordinator.setConversationMuted(dms.getValue("dave@example.org").id, true)

        // This instant is earlier than all three internal dates, so the window covers every
        // message.
        val since = Instant.ofEpochSecond(1_600_000_000L)
        // Bob's and Carol's messages are reserved; the muted conversation is left out.
        assertEquals(2, pipeline.processNotificationWindow(account.id, since))
        // Carol's was suppressed, not failed, so nothing is left to post.
        assertEquals(0, pipeline.processNotificationWindow(account.id, since))

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // single() fails if Carol's or Dave's notification was posted, or if Bob's was posted
        // twice.
        val notification = shadowOf(notificationManager).allNotifications.single()
        val bob = dms.getValue("bob@example.org")
        // "android.title" is the notification's title extra, and here it holds the sender's
        // address.
        assertEquals("bob@example.org", notification.extras.getString("android.title"))
        // Tapping it routes to Bob's conversation.
        val route = routerState.routeIntent(shadowOf(notification.contentIntent).savedIntent)
        val message = db.messageDao().getForConversation(bob.id).single()
        // The route carries the account id, the conversation id, the type "dm" and the id of Bob's
        // only message, all as strings.
        assertEquals(
            PendingRoute.Conversation(account.id.toString(), bob.id.toString(), "dm", message.id.toString()),
            route,
        )
    }

    /**
     * A credential store that keeps nothing; DataCoordinator needs one, and this test reads no
     * credentials.
     */
    private object NoCredentials : CredentialStore {
        override fun getOAuthTokenSet(accountId: UUID): OAuthTokenSet? = null
        override fun storeOAuthTokenSet(accountId: UUID, tokenSet: OAuthTokenSet) = Unit
        override fun getPasswordCredential(accountId: UUID): PasswordCredential? = null
        override fun storePasswordCredential(accountId: UUID, credential: PasswordCredential) = Unit
        override fun deleteCredentials(accountId: UUID) = Unit
    }
}
