/*
 * Drives InitialSyncCoordinator through offline, progress, failure, automatic resume and success,
 * using a scripted sync performer and a network the test switches by hand. The performer reports
 * progress and then blocks on a channel, and the test feeds it one outcome for each sync call. The
 * test waits on the coordinator's status flow until each phase appears. A CompletableDeferred
 * captures the account id given to onCompleted, so the test can wait for the hand-off after
 * success.
 */
package no_org.com.emailchat.services

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ProviderType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitialSyncCoordinatorTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(context, EmailChatDatabase::class.java).build()

    @After
    fun close() = db.close()

    /** Reports half-way progress, then ends as each outcome sent says: null succeeds, else throws. */
    private class ScriptedSyncPerformer : InitialSyncPerforming {
        // Unlimited capacity lets send return without waiting. Each performInitialSync call takes
        // exactly one outcome, so the test sends one outcome for every call it expects.
        val outcomes = Channel<Throwable?>(Channel.UNLIMITED)
        // The test expects 3 calls: the one that fails, the retry that breaks its connection, and
        // the resumed call that succeeds.
        var calls = 0

        override suspend fun performInitialSync(accountId: UUID, onProgress: suspend (SyncPhase, Double) -> Unit) {
            calls++
            onProgress(SyncPhase.SYNCING_MESSAGES, 0.5)
            outcomes.receive()?.let { throw it }
        }
    }

    /**
     * online sets both isConnected and isValidated. The getter builds a new status on every read,
     * so changing the field takes effect at the coordinator's next check.
     */
    private class SwitchableNetwork : NetworkStatusProviding {
        var online = false
        override val currentStatus: NetworkStatus
            get() = NetworkStatus(isConnected = online, isValidated = online, isMetered = false, transports = emptySet())
    }

    @Test
    fun initialSyncMovesThroughItsStates() = runBlocking {
        val account = AccountEntity(
            emailAddress = "ann@example.org",
            displayName = "Ann",
            imapHost = "localhost",
            smtpHost = "localhost",
            providerType = ProviderType.CUSTOM,
            isActive = true,
        )
        db.accountDao().insertAccount(account)
        val performer = ScriptedSyncPerformer()
        val network = SwitchableNetwork()
        // Completed by onCompleted with the id of the account handed on after a successful sync.
        val handedOff = CompletableDeferred<UUID>()
        // The runBlocking scope is passed as the coordinator's scope, so its coroutines share the
        // test's thread and run only while the test is suspended.
        val coordinator = InitialSyncCoordinator(
            context,
            AppDataStore(db.accountDao(), AppSettings(context)),
            DataCoordinator(db, NoCredentials, MediaCacheManager(context)),
            performer,
            network,
            this,
            onCompleted = { handedOff.complete(it) },
        )

        // Offline nothing starts, and the status says why.
        coordinator.ensureInitialSyncIfNeeded("test")
        assertEquals(
            InitialSyncStatus(account.id, SyncPhase.NOT_STARTED, 0.0, "You are offline."),
            coordinator.status.value,
        )
        // No call reached the performer, so the offline check happens before any sync starts.
        assertEquals(0, performer.calls)

        network.online = true
        coordinator.ensureInitialSyncIfNeeded("test")
        // first suspends the test, which lets the coordinator's coroutine run until the performer
        // blocks on its channel after reporting progress.
        val progress = coordinator.status.first { it?.phase == SyncPhase.SYNCING_MESSAGES }!!
        // The progress is exactly the 0.5 the performer reported, and the status carries no error
        // message.
        assertEquals(InitialSyncStatus(account.id, SyncPhase.SYNCING_MESSAGES, 0.5), progress)
        // Any error but a broken connection fails with its message.
        performer.outcomes.send(IllegalStateException("Mailbox is gone"))
        assertEquals("Mailbox is gone", coordinator.status.first { it?.phase == SyncPhase.FAILED }!!.errorMessage)

        // On retry a broken connection resumes by itself (after 2 s); success clears the status
        // and hands the account on.
        coordinator.ensureInitialSyncIfNeeded("retry")
        // The retry's first call fails with a broken connection; the null sent next is taken by
        // the call that resumes, which succeeds.
        performer.outcomes.send(SyncError.ConnectionFailed(IOException("reset")))
        performer.outcomes.send(null)
        // The timeout bounds the whole wait, including the delay before the coordinator resumes on
        // its own.
        assertEquals(account.id, withTimeout(10_000) { handedOff.await() })
        // After a successful sync the status is back to null.
        assertNull(coordinator.status.value)
        assertEquals(3, performer.calls)
    }

    /**
     * Stores nothing and finds nothing; it is here only because DataCoordinator needs a credential
     * store.
     */
    private object NoCredentials : CredentialStore {
        override fun getOAuthTokenSet(accountId: UUID): OAuthTokenSet? = null
        override fun storeOAuthTokenSet(accountId: UUID, tokenSet: OAuthTokenSet) = Unit
        override fun getPasswordCredential(accountId: UUID): PasswordCredential? = null
        override fun storePasswordCredential(accountId: UUID, credential: PasswordCredential) = Unit
        override fun deleteCredentials(accountId: UUID) = Unit
    }
}
