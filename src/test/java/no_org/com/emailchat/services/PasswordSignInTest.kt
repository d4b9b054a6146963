/*
 * Runs password sign-in end to end against a local GreenMail server, an in-memory Room database,
 * real settings and the real credential store. JUnit creates a new instance for each test, so each
 * test gets its own server, database and AuthManager as fields. tearDown stops the server and
 * closes the database. The signIn helper first bootstraps a profile from manual host and port
 * overrides, then authenticates with a password against that profile. Tests then check either what
 * was persisted or that nothing was.
 */
package no_org.com.emailchat.services

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import jakarta.mail.AuthenticationFailedException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.services.MailHost.EMAIL
import no_org.com.emailchat.services.MailHost.PASSWORD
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
class PasswordSignInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The server starts at construction; its dynamic ports feed the overrides in signIn.
     */
    private val greenMail = MailHost.startGreenMail()
    /**
     * In memory, so accounts written by a test vanish with this instance; it is closed in
     * tearDown.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, EmailChatDatabase::class.java).build()
    private val appSettings = AppSettings(context)

    // Joined as AppGraph joins them; its validator router sends STANDARD_MAIL to the IMAP/SMTP one.
    private val authManager = run {
        // Fields are initialised in order, so this runs after context is set and before any
        // collaborator below is built.
        MailHost.prepareDevice(context)
        val providerDetector = ProviderDetector()
        // One HTTP client serves both autodiscover and the EWS probe.
        val exchangeHttpClient = MailHost.exchangeHttpClient()
        AuthManager(
            accountDao = database.accountDao(),
            appSettings = appSettings,
            credentialStore = SecureCredentialStore(context),
            networkMonitor = NetworkMonitor(context),
            providerDetector = providerDetector,
            bootstrapper = AccountBootstrapper(
                providerDetector,
                ExchangeAutodiscoverClient(exchangeHttpClient),
                EwsCapabilityProbe(exchangeHttpClient),
                ExchangeAuthSchemeSelector(),
            ),
            connectivityValidator = ImapSmtpAccountConnectivityValidator(ImapConnectionManager(), SmtpClient()),
            oauthInteractiveSession = OAuthInteractiveSession(context),
            oauthHttpClient = OAuthHttpClient(OkHttpClient()),
        )
    }

    @After
    fun tearDown() {
        greenMail.stop()
        database.close()
    }

    /**
     * The manual path of the sign-in screen: a custom domain finds no provider and no Exchange
     * server, so the custom profile takes the typed host and GreenMail's plain ports.
     */
    private suspend fun signIn(password: String): FinalizedAuthSession {
        val overrides = ManualConnectionOverrides(
            imapHost = "localhost",
            imapPort = greenMail.imap.port,
            smtpHost = "localhost",
            smtpPort = greenMail.smtp.port,
        )
        // bootstrap must come first: its profile and exchangeMetadata are passed unchanged to
        // authenticateWithAppPassword.
        val bootstrap = authManager.bootstrap(EMAIL, overrides)
        return authManager.authenticateWithAppPassword(
            email = EMAIL,
            password = password,
            profile = bootstrap.profile,
            exchangeMetadata = bootstrap.exchangeMetadata,
        )
    }

    @Test
    fun passwordSignInStoresTheAccountAndItsCredentialAndSelectsIt() = runBlocking {
        // The folder is created before sign-in so that sign-in can find it, as the assertion on
        // sentFolderName shows.
        greenMail.managers.imapHostManager.createMailbox(greenMail.userManager.getUser(EMAIL), "Sent Items")

        val session = signIn(PASSWORD)

        val stored = database.accountDao().getAccountById(session.account.id)!!
        assertEquals(ProviderType.CUSTOM, stored.providerType)
        // Compared as one list so a mismatch shows host and both ports together.
        assertEquals(listOf("localhost", greenMail.imap.port, greenMail.smtp.port), listOf(stored.imapHost, stored.imapPort, stored.smtpPort))
        assertEquals("Sent Items", stored.sentFolderName)
        assertTrue(stored.isActive)
        // a second store instance reads it back through the keystore
        assertEquals(PasswordCredential(EMAIL, PASSWORD), SecureCredentialStore(context).getPasswordCredential(stored.id))
        assertEquals(stored.id, appSettings.selectedAccountId.first())
    }

    @Test
    fun wrongPasswordEndsInTheMappedValidationErrorAndStoresNothing() = runBlocking {
        // runCatching keeps the thrown error as a value; null here would mean sign-in succeeded,
        // and the type assertion then fails with "null" as its message.
        val error = runCatching { signIn("wrong") }.exceptionOrNull()

        assertTrue(error.toString(), error is AuthError.ValidationFailed)
        // The chain is two levels deep: an outer ValidationFailed wraps another ValidationFailed,
        // whose own cause is the mail library's AuthenticationFailedException.
        val mapped = error!!.cause
        assertTrue(mapped.toString(), mapped is AuthError.ValidationFailed && mapped.cause is AuthenticationFailedException)
        // Together these show that the failed attempt wrote no account row and selected no
        // account.
        assertNull(database.accountDao().getAccountByEmail(EMAIL))
        assertNull(appSettings.selectedAccountId.first())
    }
}
