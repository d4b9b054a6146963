/*
 * Merges group conversations on one account that look like a single thread split into several
 * rows. Thread-keyed group conversations are turned into snapshots and bucketed by normalized
 * subject. Within each bucket, union-find clusters snapshots whose participant sets are similar
 * enough, and each cluster becomes a plan naming one canonical conversation and its duplicates.
 * Plans are applied in chunks, one Room transaction per chunk: messages, attachments, invite links
 * and user state move into the canonical row, emptied duplicates are deleted, and the per-plan
 * counts are summed into the returned summary.
 */
package no_org.com.emailchat.services

import android.util.Log
import androidx.room.withTransaction
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.ParticipantEntity
import no_org.com.emailchat.models.ParticipantRole

class GroupReidentifier(private val database: EmailChatDatabase) {
    suspend fun reidentifyGroups(
        accountId: UUID,
        similarityThreshold: Double = ParticipantSimilarity.DEFAULT_THRESHOLD
    ): GroupReidentificationSummary {
        // An unknown account yields the empty summary. The account address is trimmed and
        // lowercased with Locale.US, so it matches the participant addresses, which are normalized
        // the same way.
        val account = database.accountDao().getAccountById(accountId) ?: return GroupReidentificationSummary.EMPTY
        val accountEmail = account.emailAddress.trim().lowercase(Locale.US)
        val snapshots = buildSnapshots(accountId, accountEmail)
        if (snapshots.size < 2) {
            return GroupReidentificationSummary.EMPTY
        }

        // The pairwise similarity checks are pure CPU work on in-memory snapshots, so they run on
        // the Default dispatcher. Their cost grows with the square of each subject bucket's size.
        val plans = withContext(Dispatchers.Default) {
            buildMergePlans(snapshots, similarityThreshold)
        }
        if (plans.isEmpty()) {
            return GroupReidentificationSummary.EMPTY
        }

        var mergedClusters = 0
        var deletedConversations = 0
        var movedMessages = 0
        var addedParticipants = 0

        // Plans are saved 25 at a time. A cancellation or account removal between chunks leaves
        // the earlier chunks committed and skips the rest.
        for (group in plans.chunked(CLUSTER_SAVE_CHUNK_SIZE)) {
            coroutineContext.ensureActive()
            // Stop once the account has been removed in the meantime.
            if (database.accountDao().getAccountById(accountId) == null) {
                break
            }
            database.withTransaction {
                group.forEach { plan ->
                    val result = applyMergePlan(plan, accountId) ?: return@forEach
                    // A plan whose canonical row has vanished returns null and is skipped. A
                    // cluster counts as merged only when at least one message actually moved.
                    if (result.movedMessageCount > 0) {
                        mergedClusters += 1
                    }
                    deletedConversations += result.deletedConversationCount
                    movedMessages += result.movedMessageCount
                    addedParticipants += result.addedParticipantCount
                }
            }
        }

        val summary = GroupReidentificationSummary(
            mergedClusterCount = mergedClusters,
            deletedConversationCount = deletedConversations,
            movedMessageCount = movedMessages,
            addedParticipantCount = addedParticipants
        )
        // Logging happens only when something changed, so runs that merge nothing stay quiet.
        if (summary.deletedConversationCount > 0 || summary.movedMessageCount > 0) {
            Log.d(
                TAG,
                "group_reidentification merged=${summary.mergedClusterCount} " +
                    "deleted=${summary.deletedConversationCount} " +
                    "movedMessages=${summary.movedMessageCount} " +
                    "addedParticipants=${summary.addedParticipantCount}"
            )
        }
        return summary
    }

    private suspend fun buildSnapshots(accountId: UUID, accountEmail: String): List<Snapshot> {
        // Only group conversations whose groupId starts with the thread prefix are candidates.
        // With fewer than two there is nothing to merge.
        val groups = database.conversationDao().getAllByType(
            accountId = accountId,
            type = ConversationType.GROUP
        ).filter { conversation ->
            conversation.groupId.startsWith(THREAD_KEY_PREFIX)
        }
        if (groups.size < 2) {
            return emptyList()
        }

        // Message totals and participant addresses are each loaded once for the whole account and
        // indexed by conversation id. This avoids a query per conversation.
        val statsById = database.messageDao()
            .conversationMessageTotals(accountId)
            .associateBy { it.conversationId }
        val participantEmailsById = database.participantDao()
            .getOtherParticipantContactsForAccount(accountId)
            .groupBy({ it.conversationId }, { it.emailAddress.trim().lowercase(Locale.US) })

        return groups.map { conversation ->
            val stats = statsById[conversation.id]
            // The account's own address is added to every set, so each conversation shares at
            // least that address with the others. Blank addresses are dropped.
            val emails = participantEmailsById[conversation.id].orEmpty()
                .plus(accountEmail)
                .filter { it.isNotBlank() }
                .toSet()
            Snapshot(
                id = conversation.id,
                normalizedSubject = ThreadSubject.normalize(conversation.subject ?: conversation.title),
                participantEmails = emails,
                messageCount = stats?.messageCount ?: 0,
                earliestTimestamp = stats?.earliestTimestamp,
                isPinned = conversation.isPinned,
                hasDraft = !conversation.draftText?.trim().isNullOrEmpty()
            )
        }
    }

    private fun buildMergePlans(
        snapshots: List<Snapshot>,
        similarityThreshold: Double
    ): List<MergePlan> = snapshots
        .groupBy { it.normalizedSubject }
        .values
        .filter { it.size > 1 }
        .flatMap { subjectGroup -> mergePlansForBucket(subjectGroup, similarityThreshold) }

    /**
     * Operates on one subject bucket and returns a plan for each cluster that has at least two
     * members.
     */
    private fun mergePlansForBucket(
        snapshots: List<Snapshot>,
        similarityThreshold: Double
    ): List<MergePlan> {
        // Union-find over snapshot indexes; similar participant sets end up in one cluster.
        val parent = IntArray(snapshots.size) { it }
        // Walks parent links up to the root. There is no path compression, which is fine for the
        // small bucket sizes expected here.
        fun find(index: Int): Int {
            var current = index
            while (parent[current] != current) {
                current = parent[current]
            }
            return current
        }
        fun union(leftIndex: Int, rightIndex: Int) {
            val leftRoot = find(leftIndex)
            val rightRoot = find(rightIndex)
            if (leftRoot != rightRoot) {
                // Example: union(0,1) sets parent[1]=0. Then union(1,2) finds roots 0 and 2 and
                // sets parent[2]=0. All three end up in one cluster even if snapshots 0 and 2
                // alone fall below the threshold, because clustering is transitive.
                parent[rightRoot] = leftRoot
            }
        }

        for (index in snapshots.indices) {
            for (otherIndex in index + 1 until snapshots.size) {
                val leftEmails = snapshots[index].participantEmails
                val rightEmails = snapshots[otherIndex].participantEmails
                val similarity = ParticipantSimilarity.overlapCoefficient(leftEmails, rightEmails)
                if (similarity >= similarityThreshold) {
                    union(index, otherIndex)
                }
            }
        }

        // Indexes are grouped by their final root. Singleton groups are conversations that matched
        // nothing and produce no plan.
        return (snapshots.indices)
            .groupBy(::find)
            .mapNotNull { (_, indexes) ->
                if (indexes.size < 2) {
                    return@mapNotNull null
                }
                val cluster = indexes.map { snapshots[it] }
                // CANONICAL_ORDER picks the survivor, so every other member becomes a duplicate.
                val canonical = cluster.sortedWith(CANONICAL_ORDER).first()
                val duplicates = cluster
                    .filterNot { it.id == canonical.id }
                    .map { it.id }
                    .sortedBy(UUID::toString)
                if (duplicates.isEmpty()) {
                    return@mapNotNull null
                }
                // The plan keeps the union of all members' addresses, so the canonical
                // conversation can gain participants it lacked.
                val participantEmails = cluster
                    .flatMap { it.participantEmails }
                    .distinct()
                    .sorted()
                MergePlan(
                    canonicalId = canonical.id,
                    duplicateIds = duplicates,
                    participantEmails = participantEmails
                )
            }
    }

    private suspend fun applyMergePlan(plan: MergePlan, accountId: UUID): MergeResult? {
        // The canonical row is reloaded inside the transaction because the snapshot may be stale.
        // If the row is gone, the whole plan is skipped.
        var canonical = database.conversationDao().getById(plan.canonicalId) ?: return null
        var deletedConversations = 0
        var movedMessages = 0

        plan.duplicateIds.forEach { duplicateId ->
            if (duplicateId == canonical.id) {
                return@forEach
            }
            val duplicate = database.conversationDao().getById(duplicateId) ?: return@forEach
            // The running total uses the count the DAO reports as moved for this account.
            movedMessages += database.messageDao().moveToConversation(
                duplicateId = duplicateId,
                canonicalId = canonical.id,
                accountId = accountId
            )
            database.attachmentDao().moveToConversation(
                duplicateId = duplicateId,
                canonicalId = canonical.id
            )

            // The duplicate is kept, and its user state left alone, unless no messages remain in
            // it after the move.
            if (database.messageDao().countForConversation(duplicateId) != 0) {
                return@forEach
            }

            // The updated canonical entity carries into the next duplicate, so state accumulates
            // across the whole cluster.
            canonical = mergeUserState(duplicate, canonical)
            // Invite links move only when the canonical conversation has none yet.
            if (database.inviteLinkDao().countForConversation(canonical.id) == 0) {
                database.inviteLinkDao().moveToConversation(duplicateId, canonical.id)
            }
            database.conversationDao().deleteById(duplicateId)
            deletedConversations += 1
        }

        // Participants are added after all moves, using the cluster-wide address list.
        val addedParticipants = ensureParticipants(plan.participantEmails, canonical.id, accountId)
        // Last message date, preview and unread count are recomputed from the messages now in the
        // canonical row before the upsert.
        val refreshed = refreshConversationState(canonical)
        database.conversationDao().upsert(refreshed)

        return MergeResult(
            deletedConversationCount = deletedConversations,
            movedMessageCount = movedMessages,
            addedParticipantCount = addedParticipants
        )
    }

    private fun mergeUserState(
        from: ConversationEntity,
        into: ConversationEntity
    ): ConversationEntity {
        val fromDraft = from.draftText?.trim().orEmpty()
        // A duplicate's draft is used only when the canonical draft is blank and the duplicate's
        // is not. Example: canonical "  " and duplicate "hi" gives "hi"; canonical "ok" keeps
        // "ok".
        val draft = if (into.draftText?.trim().isNullOrEmpty() && fromDraft.isNotEmpty()) {
            from.draftText
        } else {
            into.draftText
        }
        // The canonical avatar wins when set. Pinned or muted in either row carries over, while
        // archived stays only if both rows were archived.
        return into.copy(
            avatarData = into.avatarData ?: from.avatarData,
            isPinned = into.isPinned || from.isPinned,
            isMuted = into.isMuted || from.isMuted,
            isArchived = into.isArchived && from.isArchived,
            draftText = draft
        )
    }

    private suspend fun refreshConversationState(conversation: ConversationEntity): ConversationEntity {
        val latest = database.messageDao()
            .getLatestForConversation(conversation.id, 1)
            .firstOrNull()
        val unread = database.messageDao().countUnreadForConversation(conversation.id)
        return conversation.copy(
            lastMessageDate = latest?.timestamp,
            lastMessagePreview = latest?.previewText ?: latest?.body?.take(PREVIEW_CHARACTER_LIMIT),
            unreadCount = unread
        )
    }

    private suspend fun ensureParticipants(
        emails: List<String>,
        conversationId: UUID,
        accountId: UUID
    ): Int {
        // Addresses are normalized again and de-duplicated, so the count of added participants is
        // never inflated by repeats.
        val normalized = emails
            .map { it.trim().lowercase(Locale.US) }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalized.isEmpty()) {
            return 0
        }
        val contactsByEmail = database.contactDao()
            .getByEmails(normalized)
            .associateBy { it.emailAddress }
        var added = 0
        normalized.forEach { email ->
            val contact = contactsByEmail[email] ?: return@forEach
            // Existing participants are left untouched, so only new memberships are counted.
            if (database.participantDao().get(conversationId, contact.id) == null) {
                database.participantDao().upsert(
                    ParticipantEntity(
                        conversationId = conversationId,
                        contactId = contact.id,
                        role = ParticipantRole.MEMBER,
                        joinedAt = java.time.Instant.now()
                    )
                )
                added += 1
            }
        }
        return added
    }

    /**
     * In-memory view of a candidate conversation, holding only what clustering and canonical
     * selection need.
     */
    private data class Snapshot(
        val id: UUID,
        val normalizedSubject: String,
        val participantEmails: Set<String>,
        val messageCount: Int,
        val earliestTimestamp: java.time.Instant?,
        val isPinned: Boolean,
        val hasDraft: Boolean
    )

    /**
     * One cluster to merge: the surviving conversation, its duplicates in a fixed order, and the
     * sorted union of participant addresses.
     */
    internal data class MergePlan(
        val canonicalId: UUID,
        val duplicateIds: List<UUID>,
        val participantEmails: List<String>
    )

    /**
     * Per-plan counts that reidentifyGroups adds into the summary.
     */
    internal data class MergeResult(
        val deletedConversationCount: Int,
        val movedMessageCount: Int,
        val addedParticipantCount: Int
    )

    companion object {
        private const val TAG = "EmailChatGroupReid"
        private const val THREAD_KEY_PREFIX = "thread:"
        private const val PREVIEW_CHARACTER_LIMIT = 100
        private const val CLUSTER_SAVE_CHUNK_SIZE = 25

        /**
         * Example: two unpinned conversations without drafts, each with three addresses and 5
         * versus 9 messages, so the one with 9 wins. Remaining ties go to the earliest message,
         * with a missing timestamp sorting last, and finally to the id string.
         */
        private val CANONICAL_ORDER = compareByDescending<Snapshot> { it.isPinned }
            .thenByDescending { it.hasDraft }
            .thenByDescending { it.participantEmails.size }
            .thenByDescending { it.messageCount }
            .thenBy { it.earliestTimestamp ?: java.time.Instant.MAX }
            .thenBy { it.id.toString() }
    }
}
