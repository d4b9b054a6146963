/*
 * Checks the Room database on an in-memory instance under Robolectric by writing rows through the
 * DAOs and reading them back through the queries the app calls, with the database closed after
 * each test. The account test covers insert, lookup by id and by address, the upsert and the
 * active-account selection. The conversation test stores an account, one DM conversation and three
 * messages, then checks listing, the unread total, newest-first paging, body search and marking
 * incoming messages read.
 */
package no_org.com.emailchat.services

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.CredentialKind
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.ProviderType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmailChatDatabaseTest {
    /**
     * JUnit creates a new instance of the class for each test, so each test gets its own empty
     * in-memory database.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        EmailChatDatabase::class.java,
    ).build()

    @After
    fun close() = db.close()

    /**
     * Each call builds a new entity, so a test keeps the instance it inserts and reads its id back
     * from that instance.
     */
    private fun account() = AccountEntity(
        emailAddress = "Ann@Example.org",
        displayName = "Ann",
        imapHost = "localhost",
        smtpHost = "localhost",
        credentialKind = CredentialKind.OAUTH_TOKEN_SET,
        providerType = ProviderType.GMAIL,
    )

    @Test
    fun accountWrittenThroughTheHandWrittenDaoReadsBack() = runBlocking {
        val dao = db.accountDao()
        // Fails if the DAO the database hands out is not of the class named AccountDao_Impl.
        assertEquals("AccountDao_Impl", dao.javaClass.simpleName)
        val account = account()
        dao.insertAccount(account)
        val read = dao.getAccountById(account.id)!!
        // Comparing toString output means every field that toString prints must survive the write
        // and the read unchanged.
        assertEquals(account.toString(), read.toString())
        assertEquals(account.id, dao.getAccountByEmail("Ann@Example.org")?.id)
        // insertAccount is an upsert: a second insert of the same id updates the row
        dao.insertAccount(account.copy(displayName = "Ann B", isActive = true))
        // Passes only if the update made this row the active one, since the copy sets isActive and
        // the new display name together.
        assertEquals("Ann B", dao.getActiveAccount()?.displayName)
        dao.clearActiveAccountSelection()
        // The flow's first emission after clearing is null, so no account is left marked active.
        assertNull(dao.observeActiveAccount().first())
    }

    @Test
    fun conversationWithMessagesReadsBackThroughTheQueriesTheCodeUses() = runBlocking {
        val account = account()
        db.accountDao().insertAccount(account)
        // The stored unreadCount of 2 is the value observeUnreadTotal is expected to report below.
        val conversation = ConversationEntity(
            accountId = account.id,
            type = ConversationType.DM,
            groupId = "dm:bob@example.org",
            title = "Bob",
            unreadCount = 2,
        )
        db.conversationDao().upsert(conversation)
        // Messages are one second apart from this base instant, so message 0 is the oldest and
        // message 2 the newest.
        val t = Instant.ofEpochSecond(1_700_000_000)
        // Message 0 is READ and messages 1 and 2 are DELIVERED, so the unread count below is 2.
        val messages = (0 until 3).map { i ->
            MessageEntity(
                body = "Hello number $i",
                timestamp = t.plusSeconds(i.toLong()),
                status = if (i == 0) MessageStatus.READ else MessageStatus.DELIVERED,
                senderEmail = "bob@example.org",
                accountId = account.id,
                conversationId = conversation.id,
            )
        }
        db.messageDao().upsertAll(messages)

        val dms = db.conversationDao().observeByType(account.id, ConversationType.DM, false).first()
        assertEquals(listOf(conversation.id), dms.map { it.id })
        assertEquals(2, db.conversationDao().observeUnreadTotal(account.id, ConversationType.DM, false).first())
        // With a limit of 2 the newest two come back newest first: message 2, then message 1.
        val latest = db.messageDao().getLatestForConversation(conversation.id, 2)
        assertEquals(listOf(messages[2].id, messages[1].id), latest.map { it.id })
        // The page cursor is the oldest id of the previous page (message 1), so only message 0 is
        // older, even with a limit of 10.
        val older = db.messageDao().getOlderForConversation(conversation.id, latest.last().id, 10)
        assertEquals(listOf(messages[0].id), older.map { it.id })
        // Only "Hello number 1" matches, so the body search ignores case and the text "number 1"
        // does not match messages 0 or 2.
        assertEquals(listOf(messages[1].id), db.messageDao().searchByBody(account.id, "NUMBER 1", 10).map { it.id })
        assertEquals(2, db.messageDao().countUnreadForConversation(conversation.id))
        db.messageDao().markIncomingRead(conversation.id)
        // The count falls from 2 to 0, so markIncomingRead changed both DELIVERED messages from
        // the sender.
        assertEquals(0, db.messageDao().countUnreadForConversation(conversation.id))
    }
}
