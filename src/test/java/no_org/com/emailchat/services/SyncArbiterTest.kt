/*
 * Checks SyncArbiter's timing rules with a fake engine running under virtual time. Dirty signals
 * are debounced and merged into one pass. Foreground refreshes are skipped during a cooldown after
 * a success. Requests made while a pass runs are coalesced into one follow-up, and passes never
 * overlap. The arbiter reads virtual time through nowProvider and launches its work in
 * backgroundScope, so advanceTimeBy drives both the debounce and the cooldown.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncArbiterTest {
    /** Records each pass's mailbox scope; a pass waits on [gate] while one is set. */
    private class RecordingSyncEngine : IncrementalSyncPerforming {
        val passes = mutableListOf<Set<String>?>()
        var gate: CompletableDeferred<Unit>? = null
        var running = 0
        var maxRunning = 0

        override suspend fun performIncrementalSync(
            accountId: UUID,
            credential: String,
            mailboxes: Set<String>?,
            onProgress: suspend (SyncPhase, Double) -> Unit,
        ) {
            passes += mailboxes
            // running is raised before the gate and lowered in finally, so maxRunning records the
            // most passes seen at once, even if a pass is cancelled.
            maxRunning = maxOf(maxRunning, ++running)
            try {
                gate?.await()
            } finally {
                running--
            }
        }

        override suspend fun cancelIncrementalSync(accountId: UUID) = Unit
    }

    @Test
    fun refreshesAreDebouncedThrottledAndSerialised() = runTest {
        val engine = RecordingSyncEngine()
        // currentTime is the test scheduler's virtual clock, so the Instant changes only as the
        // test advances time.
        val arbiter = SyncArbiter(engine, backgroundScope, nowProvider = { Instant.ofEpochMilli(currentTime) })
        val notified = mutableListOf<UUID>()
        arbiter.automaticSyncCompletedHandler = { accountId, _ -> notified += accountId }
        val account = UUID.randomUUID()

        // Dirty signals within the 1.5 s debounce give one pass over both mailboxes.
        arbiter.markDirty("idle", "INBOX", account, "token")
        advanceTimeBy(1_000)
        arbiter.markDirty("idle", "Sent", account, "token")
        advanceTimeBy(1_000)
        // Worked timing: the marks come at 0 s and 1 s. At 2 s nothing has run, because the second
        // mark restarted the 1.5 s window. By 3 s, two seconds after the second mark, one pass has
        // run.
        assertTrue(engine.passes.isEmpty())
        advanceTimeBy(1_000)
        assertEquals(listOf(setOf("INBOX", "Sent")), engine.passes)
        assertEquals(listOf(account), notified)

        // Within 30 s of a success a foreground refresh is skipped; an app resume is not.
        assertEquals(
            SyncRefreshResult.Skipped(SyncRefreshSkipReason.COOLDOWN),
            arbiter.requestRefresh(RefreshReason.Foreground, account, "token"),
        )
        engine.gate = CompletableDeferred()
        // Started with async so this pass can wait on the gate while further requests are made.
        val first = async { arbiter.requestRefresh(RefreshReason.AppResume, account, "token", setOf("INBOX")) }
        // runCurrent lets the pass start and reach the gate before the requests below.
        runCurrent()
        // Requests while it runs are merged into one follow-up pass.
        for (mailbox in listOf("Sent", "Drafts")) {
            assertEquals(
                SyncRefreshResult.Skipped(SyncRefreshSkipReason.COALESCED),
                arbiter.requestRefresh(RefreshReason.AppResume, account, "token", setOf(mailbox)),
            )
        }
        engine.gate?.complete(Unit)
        assertEquals(SyncRefreshResult.Completed, first.await())
        // passes[0] was the debounced pass and passes[1] is this one; the follow-up that merges
        // Sent and Drafts is the third.
        assertEquals(setOf("INBOX"), engine.passes[1])
        assertEquals(3, engine.passes.size)
        // The queued follow-up started only after the first pass ended.
        assertEquals(1, engine.maxRunning)
        // A manual refresh does not run the notification handler.
        arbiter.performUserInitiatedRefresh(account, "token")
        // The count of 3 is the debounced pass plus the resume pass and its follow-up; the manual
        // pass adds none.
        assertEquals(3, notified.size)
    }
}
