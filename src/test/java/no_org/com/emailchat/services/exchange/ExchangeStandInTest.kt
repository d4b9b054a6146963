package no_org.com.emailchat.services.exchange

import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.io.ByteArrayOutputStream
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.models.ReceiveTransportType
import no_org.com.emailchat.models.SendTransportType
import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.models.TransportAuthScheme
import no_org.com.emailchat.services.AuthCredentialMaterial
import no_org.com.emailchat.services.AuthError
import no_org.com.emailchat.services.AuthSessionDraft
import no_org.com.emailchat.services.BodyCleaner
import no_org.com.emailchat.services.EwsCapabilityProbe
import no_org.com.emailchat.services.ExchangeAuthSchemeSelector
import no_org.com.emailchat.services.ExchangeAutodiscoverClient
import no_org.com.emailchat.services.ExchangeEndpointCandidate
import no_org.com.emailchat.services.ExchangeEndpointSource
import no_org.com.emailchat.services.ExchangeEwsAccountConnectivityValidator
import no_org.com.emailchat.services.ResolvedAccountProfile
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
    private val alice = standIn.addMailbox("alice@example.test", "alice-pw", "Alice")
    private val bob = standIn.addMailbox("bob@example.test", "bob-pw", "Bob")

    /** As AppGraph's exchangeHttpClient. */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    private val ewsClient = EwsClient(http, EwsSoapBuilder(), EwsSoapParser())

    @After
    fun stop() = standIn.close()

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
    fun autodiscoverFindsTheEwsUrlWhoseProbeLeadsToNtlm() = runBlocking {
        val autodiscover = ExchangeAutodiscoverClient(http, listOf(standIn.autodiscoverUrl))
        val candidates = autodiscover.resolveEndpoints("alice@example.test")
        assertEquals(
            ExchangeEndpointCandidate(standIn.ewsUrl, standIn.autodiscoverUrl, ExchangeEndpointSource.AUTODISCOVER),
            candidates.first(),
        )
        assertTrue(candidates.drop(1).all { it.source == ExchangeEndpointSource.HEURISTIC })
        val schemes = EwsCapabilityProbe(http).probe(candidates.first().ewsUrl)
        assertEquals(listOf(TransportAuthScheme.EWS_NTLM, TransportAuthScheme.EWS_BASIC), schemes)
        assertEquals(TransportAuthScheme.EWS_NTLM, ExchangeAuthSchemeSelector().selectBestScheme(schemes))
        // An address the server does not know is an autodiscover error, not a missing answer
        assertThrows(AuthError.AutodiscoverFailed::class.java) {
            runBlocking { autodiscover.resolveEndpoints("carol@example.test") }
        }
        Unit
    }

    @Test
    fun rightPasswordsSignInAndWrongOnesAreRefused() = runBlocking {
        val validator = ExchangeEwsAccountConnectivityValidator(http)
        validator.validateConnectivity(draft("alice-pw", TransportAuthScheme.EWS_NTLM))
        validator.validateConnectivity(draft("alice-pw", TransportAuthScheme.EWS_NTLM, loginUsername = "STANDIN\\alice"))
        validator.validateConnectivity(draft("alice-pw", TransportAuthScheme.EWS_BASIC))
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
        assertThrows(EwsError.CredentialRejected::class.java) {
            runBlocking { ewsClient.getFolder(account("alice@example.test"), "wrong", inbox) }
        }
        Unit
    }

    @Test
    fun messageSentWithCreateItemLandsInTheRecipientsInbox() = runBlocking {
        val mime = MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress("alice@example.test", "Alice"))
            setRecipient(Message.RecipientType.TO, InternetAddress("bob@example.test"))
            subject = "Lunch?"
            setText("See you at noon.\n\n> an older quote")
            saveChanges()
        }
        val bytes = ByteArrayOutputStream().also { mime.writeTo(it) }.toByteArray()
        val created = ewsClient.createItem(
            account("alice@example.test"), "alice-pw", bytes, EwsMessageDisposition.SEND_AND_SAVE_COPY,
        )
        // Sending returns no item id; the copy lands in the sender's Sent Items
        assertNull(created)
        assertEquals(1, standIn.items(alice, "sentitems").size)

        val bobAccount = account("bob@example.test", TransportAuthScheme.EWS_BASIC)
        val folders = ExchangeFolderDiscovery(ewsClient).discover(bobAccount, "bob-pw")
        val inbox = EwsFolderTarget.Id(folders.canonical.getValue(EwsDistinguishedFolderId.INBOX).id)
        val found = ewsClient.findItems(bobAccount, "bob-pw", inbox)
        val item = ewsClient.getItems(bobAccount, "bob-pw", found.items.map { it.itemId }, true, true).single()
        val hydrated = ExchangeMessageMapper(BodyCleaner()).toHydrated(item, bobAccount)
        assertEquals("Lunch?", hydrated.metadata.subject)
        assertEquals("alice@example.test", hydrated.metadata.fromEmail)
        assertEquals(listOf("bob@example.test"), hydrated.metadata.toRecipients)
        assertEquals(mime.messageID, hydrated.metadata.internetMessageId)
        assertEquals("See you at noon.", hydrated.bodyText)
    }

    @Test
    fun syncStateReportsReadChangesAndMovesAndDiscoveryKeepsOnlyExtraMailFolders() = runBlocking {
        standIn.addFolder(bob, "Projects")
        standIn.deliver("From: alice@example.test\r\nTo: bob@example.test\r\nSubject: Hi\r\n\r\nHello\r\n".toByteArray())
        val bobAccount = account("bob@example.test")
        val folders = ExchangeFolderDiscovery(ewsClient).discover(bobAccount, "bob-pw")
        assertEquals(4, folders.canonical.size)
        // Calendar is no mail folder, and the canonical ones are not repeated
        assertEquals(listOf("Projects"), folders.additionalMailFolders.map { it.displayName })

        val inbox = EwsFolderTarget.Distinguished(EwsDistinguishedFolderId.INBOX)
        val first = ewsClient.syncFolderItems(bobAccount, "bob-pw", inbox, null)
        val ids = first.createdItemIds
        assertEquals(1, ids.size)
        ewsClient.updateReadState(bobAccount, "bob-pw", ids, true)
        val second = ewsClient.syncFolderItems(bobAccount, "bob-pw", inbox, first.syncState)
        assertEquals(ids.map { it.id }, second.updatedItemIds.map { it.id })
        ewsClient.moveItems(bobAccount, "bob-pw", second.updatedItemIds, EwsFolderTarget.Distinguished(EwsDistinguishedFolderId.DELETED_ITEMS))
        val third = ewsClient.syncFolderItems(bobAccount, "bob-pw", inbox, second.syncState)
        assertEquals(ids.map { it.id }, third.deletedItemIds)
        assertTrue(third.includesLastItemInRange)
        assertTrue(standIn.items(bob, "deleteditems").single().isRead)
    }
}
