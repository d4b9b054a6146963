/*
 * Exercises the EWS code paths against EwsStandIn, a local EWS and autodiscover server holding two
 * mailboxes. The fields wire AuthManager, credential resolution, the sync adapter, body hydration
 * and the outbox over one OkHttp client that does not follow redirects. Tests sign in through
 * bootstrap and then authenticateWithAppPassword. After that they either sync mail delivered to
 * the server, or send through the outbox and read the recipient's folders. Other tests call the
 * validator and EwsClient directly with hand-built accounts and drafts. stop closes the server and
 * the database after each test.
 */
package no_org.com.emailchat.services.exchange

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.models.ReceiveTransportType
import no_org.com.emailchat.models.SendTransportType
import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.models.TransportAuthScheme
import no_org.com.emailchat.services.AccountBootstrapper
import no_org.com.emailchat.services.AppSettings
import no_org.com.emailchat.services.AuthCredentialMaterial
import no_org.com.emailchat.services.AuthError
import no_org.com.emailchat.services.AuthManager
import no_org.com.emailchat.services.AuthSessionDraft
import no_org.com.emailchat.services.BodyCleaner
import no_org.com.emailchat.services.CreateDmResult
import no_org.com.emailchat.services.CredentialResolver
import no_org.com.emailchat.services.DataCoordinator
import no_org.com.emailchat.services.EmailChatDatabase
import no_org.com.emailchat.services.EwsCapabilityProbe
import no_org.com.emailchat.services.ExchangeAuthSchemeSelector
import no_org.com.emailchat.services.ExchangeAutodiscoverClient
import no_org.com.emailchat.services.ExchangeEwsAccountConnectivityValidator
import no_org.com.emailchat.services.FinalizedAuthSession
import no_org.com.emailchat.services.ImapConnectionManager
import no_org.com.emailchat.services.MailHost
import no_org.com.emailchat.services.ManualConnectionOverrides
import no_org.com.emailchat.services.MediaCacheManager
import no_org.com.emailchat.services.MimeBuilder
import no_org.com.emailchat.services.NetworkMonitor
import no_org.com.emailchat.services.OAuthHttpClient
import no_org.com.emailchat.services.OAuthInteractiveSession
import no_org.com.emailchat.services.OutboxManager
import no_org.com.emailchat.services.OutgoingMessageRequest
import no_org.com.emailchat.services.PasswordCredential
import no_org.com.emailchat.services.ProviderDetector
import no_org.com.emailchat.services.ResolvedAccountProfile
import no_org.com.emailchat.services.RoutedMessageDeliverer
import no_org.com.emailchat.services.SecureCredentialStore
import no_org.com.emailchat.services.SmtpClient
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ews.EwsStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExchangeStandInTest {
    private val standIn = EwsStandIn()
    /**
     * addMailbox returns a handle that later calls to items and addFolder take; the third argument
     * is a display name.
     */
    private val alice = standIn.addMailbox("alice@example.test", "alice-pw", "Alice")
    private val bob = standIn.addMailbox("bob@example.test", "bob-pw", "Bob")

    /** As AppGraph's exchangeHttpClient. */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * This one client is shared by the sync adapter, folder discovery, the body hydrator, the EWS
     * deliverer and direct calls in the tests.
     */
    private val ewsClient = EwsClient(http, EwsSoapBuilder(), EwsSoapParser())

    // The rest joined as AppGraph joins it; its validator router sends EXCHANGE to the EWS one,
    // and autodiscover asks the stand-in.
    private val context: Context = ApplicationProvider.getApplicationContext<Context>().also { MailHost.prepareDevice(it) }
    private val database = Room.inMemoryDatabaseBuilder(context, EmailChatDatabase::class.java).build()
    private val appSettings = AppSettings(context)
    private val credentialStore = SecureCredentialStore(context)
    private val networkMonitor = NetworkMonitor(context)
    private val oauthHttpClient = OAuthHttpClient(OkHttpClient())
    private val authManager = ProviderDetector().let { providerDetector ->
        AuthManager(
            accountDao = database.accountDao(),
            appSettings = appSettings,
            credentialStore = credentialStore,
            networkMonitor = networkMonitor,
            providerDetector = providerDetector,
            bootstrapper = AccountBootstrapper(
                providerDetector = providerDetector,
                autodiscoverClient = ExchangeAutodiscoverClient(http, listOf(standIn.autodiscoverUrl)),
                ewsProbe = EwsCapabilityProbe(http),
                authSchemeSelector = ExchangeAuthSchemeSelector(),
            ),
            connectivityValidator = ExchangeEwsAccountConnectivityValidator(httpClient = http),
            oauthInteractiveSession = OAuthInteractiveSession(context),
            oauthHttpClient = oauthHttpClient,
        )
    }
    /**
     * The OAuth client also serves as the token refresher, although these tests store only
     * passwords.
     */
    private val credentialResolver = CredentialResolver(credentialStore = credentialStore, oauthTokenRefresher = oauthHttpClient)
    /**
     * It shares the database and the credential store with the auth manager, so accounts signed in
     * above are visible to sync and outbox.
     */
    private val dataCoordinator = DataCoordinator(database, credentialStore, MediaCacheManager(context))
    private val mapper = ExchangeMessageMapper(BodyCleaner())
    private val ewsSyncAdapter = EwsSyncAdapter(ewsClient, ExchangeFolderDiscovery(ewsClient), mapper, dataCoordinator)
    private val exchangeBodyHydrator = ExchangeBodyHydrator(ewsClient, mapper, database.messageDao())
    /**
     * The deliverer is given SMTP, MIME, EWS and IMAP collaborators; in these tests, sends for EWS
     * accounts reach the local server's mailboxes.
     */
    private val outboxManager = OutboxManager(
        dataCoordinator,
        RoutedMessageDeliverer(
            credentialResolver, MimeBuilder(), SmtpClient(),
            EwsMessageDeliverer(ewsClient, credentialResolver, MimeBuilder()), ImapConnectionManager(),
        ),
        networkMonitor,
    )

    @After
    fun stop() {
        standIn.close()
        database.close()
    }

    /** Bootstrap by the manual EWS URL, or by autodiscover without one, then sign in. */
    private suspend fun signIn(email: String, password: String, manualEwsUrl: String? = standIn.ewsUrl): FinalizedAuthSession {
        // With a URL, the overrides carry only the EWS endpoint; with null, no overrides are
        // passed and autodiscover must find the endpoint.
        val bootstrap = authManager.bootstrap(email, manualEwsUrl?.let { ManualConnectionOverrides(ewsEndpointUrl = it) })
        return authManager.authenticateWithAppPassword(
            email = email,
            password = password,
            profile = bootstrap.profile,
            exchangeMetadata = bootstrap.exchangeMetadata,
        )
    }

    private fun mail(from: String, to: String, subject: String, text: String) =
        "From: $from\r\nTo: $to\r\nSubject: $subject\r\nMessage-ID: <${subject.hashCode()}@example.test>\r\n\r\n$text\r\n".toByteArray()

    @Test
    fun exchangeSignInByManualEwsUrlOrAutodiscoverStoresTheAccountAndItsCredential() = runBlocking {
        val manual = signIn("alice@example.test", "alice-pw")
        val discovered = signIn("bob@example.test", "bob-pw", manualEwsUrl = null)

        for ((session, password) in listOf(manual to "alice-pw", discovered to "bob-pw")) {
            val stored = database.accountDao().getAccountById(session.account.id)!!
            assertEquals(ServerFamily.EXCHANGE, stored.serverFamily)
            assertEquals(standIn.ewsUrl, stored.ewsEndpointUrl)
            // Both are offered; NTLM is preferred
            assertEquals(TransportAuthScheme.EWS_NTLM, stored.receiveAuthScheme)
            assertEquals(password, SecureCredentialStore(context).getPasswordCredential(stored.id)?.password)
        }
        // A manual URL leaves no autodiscover endpoint on the account.
        assertNull(manual.account.autodiscoverEndpointUrl)
        assertEquals(standIn.autodiscoverUrl, discovered.account.autodiscoverEndpointUrl)
        // The later sign-in becomes the selected account.
        assertEquals(discovered.account.id, appSettings.selectedAccountId.first())
        // An address autodiscover does not know ends the bootstrap, with no IMAP fallback
        assertThrows(AuthError.ExchangeBootstrapIncomplete::class.java) {
            // runBlocking is needed inside because assertThrows takes a block that cannot suspend.
            runBlocking { authManager.bootstrap("carol@example.test") }
        }
        // Makes the runBlocking body return Unit rather than the exception from assertThrows,
        // because JUnit test methods must return nothing.
        Unit
    }

    @Test
    fun mailInTheInboxSyncsIntoAConversationWithItsBody() = runBlocking {
        val account = signIn("alice@example.test", "alice-pw").account
        standIn.deliver(mail("Bob <bob@example.test>", "alice@example.test", "Lunch?", "See you at noon.\r\n\r\n> an older quote"))
        // Both the adapter and the hydrator take this resolved transport credential.
        val credential = credentialResolver.resolveForAccount(account)!!.transportCredential

        // As the initial and then the incremental sync call them: the adapter, then body hydration
        ewsSyncAdapter.performInitialSync(account, credential)
        // Hydration fills in bodies for messages that the adapter has just stored.
        exchangeBodyHydrator.hydratePending(account, credential)
        // Received a minute later: the stand-in stamps receive times to the second.
        standIn.deliver(mail("bob@example.test", "alice@example.test", "Re: Lunch?", "Make it one."), Instant.now().plusSeconds(60))
        val outcome = ewsSyncAdapter.performIncrementalSync(account, credential)
        exchangeBodyHydrator.hydratePending(account, credential)

        // Only the second mail is new in the incremental pass, giving one persisted message.
        assertEquals(1, outcome.persistedMessages)
        val dm = dataCoordinator.observeConversationList(account.id, ConversationType.DM).first().single()
        assertEquals("bob@example.test", dm.title)
        val rows = dataCoordinator.observeConversationPage(dm.id, 10).first()!!.rows
        // The mapper's BodyCleaner has removed the quoted line from the first body.
        assertEquals(listOf("See you at noon.", "Make it one."), rows.map { it.displayText })
        assertTrue(rows.none { it.isOutgoing })
    }

    @Test
    fun messageSentThroughTheOutboxLandsInTheRecipientsMailbox() = runBlocking {
        val account = signIn("alice@example.test", "alice-pw").account
        // A first DM with this peer is expected to be OpenConversation; any other result type
        // fails the cast.
        val dm = dataCoordinator.createOrFindDm(account.id, "bob@example.test") as CreateDmResult.OpenConversation
        val sent = dataCoordinator.createOutgoingMessageAndQueue(OutgoingMessageRequest(dm.conversationId, "Lunch at noon?"))

        // The flush completes before the message status is read below.
        outboxManager.flushQueue()

        val message = database.messageDao().getById(sent.messageId)!!
        assertEquals(MessageStatus.SENT, message.status)
        val received = standIn.items(bob, "inbox").single()
        // The recipient's copy carries the same Message-ID that the app stored for the sent row.
        assertEquals(message.emailMessageId, received.message.messageID)
        assertEquals("Lunch at noon?", received.body?.trim())
        // The sender keeps a copy in Sent Items
        assertEquals(1, standIn.items(alice, "sentitems").size)
    }

    @Test
    fun aRejectedExchangeCredentialHoldsTheOutboxUntilResumed() = runBlocking {
        val account = signIn("alice@example.test", "alice-pw").account
        // Overwriting the stored password makes the next send use a password the server rejects.
        credentialStore.storePasswordCredential(account.id, PasswordCredential("alice@example.test", "changed"))
        val dm = dataCoordinator.createOrFindDm(account.id, "bob@example.test") as CreateDmResult.OpenConversation
        val sent = dataCoordinator.createOutgoingMessageAndQueue(OutgoingMessageRequest(dm.conversationId, "Hello?"))

        outboxManager.flushQueue()
        assertTrue(standIn.items(bob, "inbox").isEmpty())
        // The blocked message is not returned as pending even one second ahead, so an ordinary
        // flush leaves it alone.
        assertTrue(dataCoordinator.pendingOutboxItems(Instant.now().plusSeconds(1)).isEmpty())

        credentialStore.storePasswordCredential(account.id, PasswordCredential("alice@example.test", "alice-pw"))
        // Once the right password is back, resuming this account's blocked queue sends the message
        // before the assertion below.
        outboxManager.resumeAuthBlockedQueue(account.id)
        assertEquals(MessageStatus.SENT, database.messageDao().getById(sent.messageId)?.status)
        assertEquals(1, standIn.items(bob, "inbox").size)
    }

    /**
     * A hand-built account with empty IMAP and SMTP hosts, for direct EwsClient calls against the
     * local EWS URL.
     */
    private fun account(email: String, scheme: TransportAuthScheme = TransportAuthScheme.EWS_NTLM) = AccountEntity(
        emailAddress = email,
        displayName = email,
        imapHost = "",
        smtpHost = "",
        providerType = ProviderType.CUSTOM,
        serverFamily = ServerFamily.EXCHANGE,
        receiveTransport = ReceiveTransportType.EWS,
        sendTransport = SendTransportType.EWS,
        receiveAuthScheme = scheme,
        sendAuthScheme = scheme,
        ewsEndpointUrl = standIn.ewsUrl,
    )

    /**
     * The login name is the address unless loginUsername is given, as the refusal of the other
     * mailbox's user name below shows.
     */
    private fun draft(password: String, scheme: TransportAuthScheme, loginUsername: String? = null) = AuthSessionDraft(
        emailAddress = "alice@example.test",
        displayName = "Alice",
        resolvedProfile = ResolvedAccountProfile(
            providerType = ProviderType.CUSTOM,
            displayName = "Exchange",
            serverFamily = ServerFamily.EXCHANGE,
            receiveTransport = ReceiveTransportType.EWS,
            sendTransport = SendTransportType.EWS,
            receiveAuthScheme = scheme,
            sendAuthScheme = scheme,
            imapHost = "",
            imapPort = 993,
            smtpHost = "",
            smtpPort = 587,
            ewsEndpointUrl = standIn.ewsUrl,
        ),
        credentialMaterial = AuthCredentialMaterial.Password(password),
        loginUsername = loginUsername,
    )

    @Test
    fun rightPasswordsSignInAndWrongOnesAreRefused() = runBlocking {
        val validator = ExchangeEwsAccountConnectivityValidator(http)
        validator.validateConnectivity(draft("alice-pw", TransportAuthScheme.EWS_NTLM))
        // A domain-qualified login name is accepted for the same mailbox.
        validator.validateConnectivity(draft("alice-pw", TransportAuthScheme.EWS_NTLM, loginUsername = "STANDIN\\alice"))
        validator.validateConnectivity(draft("alice-pw", TransportAuthScheme.EWS_BASIC))
        // The other mailbox's password is refused under both schemes.
        for (scheme in listOf(TransportAuthScheme.EWS_NTLM, TransportAuthScheme.EWS_BASIC)) {
            assertThrows(AuthError.ValidationFailed::class.java) {
                runBlocking { validator.validateConnectivity(draft("bob-pw", scheme)) }
            }
        }
        // Another mailbox's user with the right password of this one is refused as well
        assertThrows(AuthError.ValidationFailed::class.java) {
            runBlocking { validator.validateConnectivity(draft("alice-pw", TransportAuthScheme.EWS_NTLM, loginUsername = "bob")) }
        }
        val inbox = EwsFolderTarget.Distinguished(EwsDistinguishedFolderId.INBOX)
        assertEquals("Inbox", ewsClient.getFolder(account("alice@example.test"), "alice-pw", inbox)?.displayName)
        // Called directly, EwsClient reports a bad password as EwsError.CredentialRejected, while
        // the validator reports AuthError.ValidationFailed.
        assertThrows(EwsError.CredentialRejected::class.java) {
            runBlocking { ewsClient.getFolder(account("alice@example.test"), "wrong", inbox) }
        }
        Unit
    }

    @Test
    fun syncStateReportsReadChangesAndMovesAndDiscoveryKeepsOnlyExtraMailFolders() = runBlocking {
        standIn.addFolder(bob, "Projects")
        standIn.deliver("From: alice@example.test\r\nTo: bob@example.test\r\nSubject: Hi\r\n\r\nHello\r\n".toByteArray())
        val bobAccount = account("bob@example.test")
        val folders = ExchangeFolderDiscovery(ewsClient).discover(bobAccount, "bob-pw")
        // The canonical set holds four folders here.
        assertEquals(4, folders.canonical.size)
        // Calendar is no mail folder, and the canonical ones are not repeated
        assertEquals(listOf("Projects"), folders.additionalMailFolders.map { it.displayName })

        val inbox = EwsFolderTarget.Distinguished(EwsDistinguishedFolderId.INBOX)
        // A null sync state starts from the beginning; each returned syncState is passed to the
        // next call so that it reports only later changes.
        val first = ewsClient.syncFolderItems(bobAccount, "bob-pw", inbox, null)
        val ids = first.createdItemIds
        assertEquals(1, ids.size)
        ewsClient.updateReadState(bobAccount, "bob-pw", ids, true)
        val second = ewsClient.syncFolderItems(bobAccount, "bob-pw", inbox, first.syncState)
        // Marking the item read shows up as an update to the same item id.
        assertEquals(ids.map { it.id }, second.updatedItemIds.map { it.id })
        ewsClient.moveItems(bobAccount, "bob-pw", second.updatedItemIds, EwsFolderTarget.Distinguished(EwsDistinguishedFolderId.DELETED_ITEMS))
        val third = ewsClient.syncFolderItems(bobAccount, "bob-pw", inbox, second.syncState)
        // After the move, the inbox sync reports the item as deleted; deletedItemIds are compared
        // as plain ids, while created and updated entries carry them in an id field.
        assertEquals(ids.map { it.id }, third.deletedItemIds)
        assertTrue(third.includesLastItemInRange)
        // The read flag moves with the item into Deleted Items.
        assertTrue(standIn.items(bob, "deleteditems").single().isRead)
    }
}
