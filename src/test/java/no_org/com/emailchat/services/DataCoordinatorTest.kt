/*
 * Tests DataCoordinator against an in-memory Room database under Robolectric, with a credential
 * store that lives only in memory. Each test runs through withAccount, which inserts the single
 * account and then runs the body in runBlocking. mail builds inbound MessageFetchResult records
 * whose Message-ID and date come from the uid, so later uids are later mails and replies can point
 * at earlier ones. conversations takes the first emission of the conversation-list flow.
 * Assertions then read results back through the coordinator or straight from the DAOs, and the
 * database is closed after each test.
 */
package no_org.com.emailchat.services

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.ProviderType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application context that Room and MediaCacheManager need.
 */
@RunWith(RobolectricTestRunner::class)
class DataCoordinatorTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own empty in-memory
     * database.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        EmailChatDatabase::class.java,
    ).build()

    /** Keeps credentials in memory; AppGraph's keystore-backed store comes with sign-in. */
    private val credentials = object : CredentialStore {
        // Passwords are kept per account id; OAuth tokens are never returned and stored tokens are
        // dropped.
        val passwords = mutableMapOf<UUID, PasswordCredential>()
        override fun getOAuthTokenSet(accountId: UUID): OAuthTokenSet? = null
        override fun storeOAuthTokenSet(accountId: UUID, tokenSet: OAuthTokenSet) = Unit
        override fun getPasswordCredential(accountId: UUID) = passwords[accountId]
        override fun storePasswordCredential(accountId: UUID, credential: PasswordCredential) {
            passwords[accountId] = credential
        }
        // removeAccount is checked through this: after it runs, getPasswordCredential must return
        // null.
        override fun deleteCredentials(accountId: UUID) {
            passwords.remove(accountId)
        }
    }

    /**
     * The coordinator shares the same database and credential store that the assertions read
     * directly.
     */
    private val coordinator = DataCoordinator(
        db,
        credentials,
        MediaCacheManager(ApplicationProvider.getApplicationContext()),
    )

    /**
     * account.id is the key passed to every coordinator call and DAO query below.
     */
    private val account = AccountEntity(
        emailAddress = "ann@example.org",
        displayName = "Ann",
        imapHost = "localhost",
        smtpHost = "localhost",
        providerType = ProviderType.CUSTOM,
    )

    @After
    fun close() = db.close()

    private fun mail(
        uid: Int,
        from: String,
        to: List<String>,
        subject: String = "Hello",
        seen: Boolean = false,
        inReplyTo: String? = null,
        channelId: UUID? = null,
    ) = MessageFetchResult(
        uid = uid,
        mailboxName = "INBOX",
        internalDate = Instant.ofEpochSecond(1_700_000_000L + uid),
        flags = if (seen) listOf("\\Seen") else emptyList(),
        subject = subject,
        senderEmail = from,
        recipientEmails = to,
        messageId = "<m$uid@example.org>",
        inReplyTo = inReplyTo,
        emailChatChannelId = channelId,
        emailChatChannelName = channelId?.let { "News" },
    )

    /**
     * first() takes the flow's current list as a snapshot instead of watching it.
     */
    private suspend fun conversations(type: ConversationType): List<ConversationEntity> =
        coordinator.observeConversationList(account.id, type).first()

    /**
     * The account row is inserted before the body runs, so every test starts with it present.
     */
    private fun withAccount(block: suspend () -> Unit) = runBlocking {
        db.accountDao().insertAccount(account)
        block()
    }

    @Test
    fun inboundMetadataBecomesDmGroupOrChannel() = withAccount {
        val channelId = UUID.randomUUID()
        val records = listOf(
            mail(1, "Bob@Example.org", listOf("ann@example.org")),
            mail(2, "bob@example.org", listOf("ann@example.org", "carol@example.org"), subject = "Plans"),
            mail(3, "news@example.org", listOf("ann@example.org"), channelId = channelId),
        )
        val result = coordinator.persistInboundMetadata(records, account.id)
        assertEquals(3, result.persistedCount)

        assertEquals(listOf("bob@example.org"), conversations(ConversationType.DM).map { it.title })
        assertEquals(listOf("Plans"), conversations(ConversationType.GROUP).map { it.title })
        val channel = conversations(ConversationType.CHANNEL).single()
        assertEquals(channelId, channel.channelId)
        assertEquals("News", db.channelDao().getById(channelId)?.name)
        val group = conversations(ConversationType.GROUP).single()
        // The group's participants are the sender and both recipients: bob, ann and carol, 3 in
        // all.
        assertEquals(3, coordinator.participantsWithContacts(group.id).size)

        // The same mail again is recognised by its Message-ID and not stored twice.
        val again = coordinator.persistInboundMetadata(records, account.id)
        // On the second run all 3 records are skipped, none persisted.
        assertEquals(0, again.persistedCount)
        assertEquals(3, again.skippedCount)
    }

    @Test
    fun repliesJoinTheirThreadAndSelfSentMailIsOutgoing() = withAccount {
        coordinator.persistInboundMetadata(
            listOf(mail(1, "bob@example.org", listOf("ann@example.org", "carol@example.org"), subject = "Plans")),
            account.id,
        )
        // A reply from a new address and a re-subject still lands in the referenced group.
        coordinator.persistInboundMetadata(
            listOf(
                mail(2, "dave@example.org", listOf("ann@example.org", "bob@example.org"), subject = "Re: other", inReplyTo = "<m1@example.org>"),
                mail(3, "ann@example.org", listOf("bob@example.org", "carol@example.org"), subject = "Re: Plans"),
            ),
            account.id,
        )
        val group = conversations(ConversationType.GROUP).single()
        val page = coordinator.observeConversationPage(group.id, 10).first()!!
        // All three mails end up in the one group. The last row, uid 3, is the latest by date and
        // is Ann's own mail.
        assertEquals(3, page.rows.size)
        assertTrue(page.rows.last().isOutgoing)
        // Only the two incoming mails count as unread.
        assertEquals(2, coordinator.observeUnreadTotal(account.id, ConversationType.GROUP).first())
    }

    @Test
    fun sendingQueuesAnOutboxItemAndAnOutgoingMessage() = withAccount {
        // The cast fails the test with a ClassCastException if the coordinator returns any other
        // result.
        val dm = coordinator.createOrFindDm(account.id, "bob@example.org") as CreateDmResult.OpenConversation
        val sent = coordinator.createOutgoingMessageAndQueue(OutgoingMessageRequest(dm.conversationId, "Hi Bob"))
        assertEquals(listOf("bob@example.org"), sent.recipients)

        // The cutoff is one second ahead, so an item due right now is included.
        val item = coordinator.pendingOutboxItems(Instant.now().plusSeconds(1)).single()
        assertEquals(sent.messageId, item.messageId)
        assertEquals(listOf("bob@example.org"), item.recipientEmails)
        assertEquals(MessageStatus.QUEUED, item.message?.status)
        val row = coordinator.observeConversationPage(dm.conversationId, 10).first()!!.rows.single()
        assertEquals("Hi Bob", row.displayText)
        assertTrue(row.isOutgoing)
        assertEquals("Hi Bob", conversations(ConversationType.DM).single().lastMessagePreview)

        // An auth failure blocks the account's queue until it is resumed.
        assertEquals(1, coordinator.markAccountOutboxAuthBlocked(account.id, "auth"))
        assertTrue(coordinator.pendingOutboxItems(Instant.now().plusSeconds(1)).isEmpty())
        assertEquals(1, coordinator.resumeAuthBlockedOutboxItems(account.id, Instant.now()))

        // Recording delivery with the server's Message-ID removes the item from the pending list
        // and marks the message SENT.
        coordinator.markOutboxItemDelivered(item.id, sent.messageId, "<sent@example.org>")
        assertTrue(coordinator.pendingOutboxItems(Instant.now().plusSeconds(1)).isEmpty())
        assertEquals(MessageStatus.SENT, db.messageDao().getById(sent.messageId)?.status)
    }

    @Test
    fun sendingRefusesEmptyMessagesAndChannels() = withAccount {
        val dm = coordinator.createOrFindDm(account.id, "bob@example.org") as CreateDmResult.OpenConversation
        assertThrowsKind<OutgoingMessageError.InvalidBody> {
            coordinator.createOutgoingMessageAndQueue(OutgoingMessageRequest(dm.conversationId, "  "))
        }
        // Created with an empty description and marked public.
        val channel = coordinator.createAdminChannel(account.id, "News", "", isPublic = true)
            as CreateChannelResult.OpenConversation
        assertThrowsKind<OutgoingMessageError.ChannelDeferred> {
            coordinator.createOutgoingMessageAndQueue(OutgoingMessageRequest(channel.conversationId, "Hi"))
        }
        assertTrue(coordinator.pendingOutboxItems(Instant.now().plusSeconds(1)).isEmpty())
    }

    @Test
    fun deletedMessageLeavesATombstoneThatStopsItsReimport() = withAccount {
        val record = mail(1, "bob@example.org", listOf("ann@example.org"))
        coordinator.persistInboundMetadata(listOf(record), account.id)
        val dm = conversations(ConversationType.DM).single()
        val messageId = coordinator.observeConversationPage(dm.id, 10).first()!!.rows.single().id

        coordinator.deleteMessage(messageId)
        // Its last message gone, the conversation goes too.
        assertTrue(conversations(ConversationType.DM).isEmpty())

        val again = coordinator.persistInboundMetadata(listOf(record), account.id)
        assertEquals(0, again.persistedCount)
        assertEquals(1, again.skippedCount)
        assertTrue(conversations(ConversationType.DM).isEmpty())
    }

    @Test
    fun searchFindsAHydratedMessage() = withAccount {
        coordinator.persistInboundMetadata(listOf(mail(1, "bob@example.org", listOf("ann@example.org"))), account.id)
        val hydrated = coordinator.hydrateMessageBodies(
            listOf(HydratedMessageRecord("<m1@example.org>", ParsedMessage(textBody = "Lunch at noon?\n-- \nBob"))),
            account.id,
            BodyCleaner(),
        )
        assertEquals(1, hydrated)

        // "LUNCH" finds "Lunch", so matching ignores case; the second argument is null here.
        val result = coordinator.searchMessages("LUNCH", null, null, account.id).single()
        assertEquals("Lunch at noon?", result.snippet)
        assertEquals(ConversationType.DM, result.conversationType)
        assertEquals("Lunch at noon?", conversations(ConversationType.DM).single().lastMessagePreview)
        // Restricting to GROUP finds nothing, because the message lives in a DM.
        assertTrue(coordinator.searchMessages("lunch", null, ConversationType.GROUP, account.id).isEmpty())
    }

    @Test
    fun markingReadClearsTheUnreadCount() = withAccount {
        coordinator.persistInboundMetadata(
            listOf(
                mail(1, "bob@example.org", listOf("ann@example.org")),
                mail(2, "bob@example.org", listOf("ann@example.org"), seen = true),
            ),
            account.id,
        )
        val dm = conversations(ConversationType.DM).single()
        assertEquals(1, dm.unreadCount)

        coordinator.markConversationRead(dm.id)
        assertEquals(0, coordinator.observeUnreadTotal(account.id, ConversationType.DM).first())
        val statuses = db.messageDao().getForConversation(dm.id).map { it.status }
        assertEquals(listOf(MessageStatus.READ, MessageStatus.READ), statuses)
    }

    @Test
    fun groupsOfOneSubjectAndSimilarMembersAreMerged() = withAccount {
        coordinator.createGroup(account.id, "Plans", listOf("bob@example.org", "carol@example.org"))
        coordinator.createGroup(account.id, "Plans", listOf("bob@example.org", "carol@example.org", "dave@example.org"))
        coordinator.createGroup(account.id, "Other", listOf("bob@example.org", "carol@example.org"))
        assertEquals(3, conversations(ConversationType.GROUP).size)

        // Exactly one conversation is deleted: the two "Plans" groups merge and "Other" stays
        // separate.
        val summary = coordinator.reidentifyGroups(account.id)
        assertEquals(1, summary.deletedConversationCount)
        val plans = conversations(ConversationType.GROUP).single { it.title == "Plans" }
        // The merged group holds 2 messages, one from each "Plans" createGroup call, and 4
        // participants: ann, bob, carol and dave.
        assertEquals(2, db.messageDao().countForConversation(plans.id))
        assertEquals(4, coordinator.participantsWithContacts(plans.id).size)
    }

    @Test
    fun notificationReservationsAreTakenOnceAndFreedOnRetryableFailure() = withAccount {
        coordinator.persistInboundMetadata(listOf(mail(1, "bob@example.org", listOf("ann@example.org"))), account.id)
        val since = Instant.ofEpochSecond(1_600_000_000L)
        val payload = coordinator.reserveNotificationPayloads(account.id, since, 10).single()
        assertEquals("bob@example.org", payload.senderEmail)
        // A second reservation returns nothing while the first one is held.
        assertTrue(coordinator.reserveNotificationPayloads(account.id, since, 10).isEmpty())

        // The id in the third list frees the reservation, so it can be reserved again; in the
        // first list it stays taken from then on.
        coordinator.finalizeNotificationDeliveries(account.id, emptyList(), emptyList(), listOf(payload.messageId))
        assertEquals(1, coordinator.reserveNotificationPayloads(account.id, since, 10).size)
        coordinator.finalizeNotificationDeliveries(account.id, listOf(payload.messageId), emptyList(), emptyList())
        assertTrue(coordinator.reserveNotificationPayloads(account.id, since, 10).isEmpty())
    }

    @Test
    fun removingAnAccountDropsItsRowsAndCredentials() = withAccount {
        credentials.storePasswordCredential(account.id, PasswordCredential("ann", "secret"))
        coordinator.persistInboundMetadata(listOf(mail(1, "bob@example.org", listOf("ann@example.org"))), account.id)

        coordinator.removeAccount(account.id)
        assertNull(coordinator.observeAccountById(account.id).first())
        assertTrue(db.messageDao().getForAccount(account.id).isEmpty())
        assertNull(credentials.getPasswordCredential(account.id))
    }

    /**
     * Inline and reified, so T can be tested with is; inlining also lets the block call suspend
     * functions. The failure message names the expected type and whatever was thrown, or null when
     * nothing was.
     */
    private suspend inline fun <reified T : Throwable> assertThrowsKind(block: () -> Unit) {
        val thrown = runCatching { block() }.exceptionOrNull()
        assertTrue("expected ${T::class.simpleName}, got $thrown", thrown is T)
    }
}
