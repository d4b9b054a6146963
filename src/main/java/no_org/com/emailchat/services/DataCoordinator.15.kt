package no_org.com.emailchat.services

import java.time.Instant
import java.util.Locale
import java.util.UUID
import no_org.com.emailchat.models.AccountContactEntity
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType

class DataCoordinator(
    private val database: EmailChatDatabase
) : BaselineSyncStateProviding,
    ConversationListObserving,
    ConversationActions,
    LocalConversationDeleting,
    ConversationScreenDataProviding,
    OutboxDataSource,
    ContactsDataProviding,
    GroupChannelCreating,
    ChannelInviteSubscribing,
    InfoScreenDataProviding,
    SearchDataProviding,
    SettingsDataProviding {

    // Prefetches the group conversations whose normalized subject matches a group
    // message of the batch, using two queries for the whole batch.
    private suspend fun preloadGroupCandidates(
        records: List<MessageFetchResult>,
        account: AccountEntity,
        skipIdentities: Set<String>,
        identitiesByRecord: Map<MessageFetchResult, String?>
    ): GroupCandidateCache {
        val accountEmail = account.emailAddress.trim().lowercase(Locale.US)
        val subjects = linkedSetOf<String>()
        records.forEach { record ->
            val identity = identitiesByRecord[record]
            if (identity in skipIdentities) return@forEach
            val participants = participantEmails(record, account)
            if (conversationType(record, participants) == ConversationType.GROUP) {
                subjects.add(ThreadSubject.normalize(record.subject))
            }
        }
        // With no group subjects in the batch, both queries are skipped.
        if (subjects.isEmpty()) return GroupCandidateCache.EMPTY

        // The account's other participants' contacts are fetched per account (not per
        // record) and grouped by conversation afterwards.
        val otherContacts = database.participantDao()
            .getOtherParticipantContactsForAccount(account.id)
        val contactsByConversation = otherContacts
            .groupBy({ it.conversationId }, { it.emailAddress.trim().lowercase(Locale.US) })

        val candidatesBySubject = mutableMapOf<String, MutableList<GroupCandidate>>()
        database.conversationDao()
            .getAllByType(account.id, ConversationType.GROUP)
            .forEach { conversation ->
                if (!conversation.groupId.startsWith("thread:")) {
                    return@forEach
                }
                // A conversation without a subject is matched by its title instead.
                val subjectKey = ThreadSubject.normalize(conversation.subject ?: conversation.title)
                if (subjectKey !in subjects) return@forEach
                // The account's own address is added so these sets compare like the participant
                // sets of incoming messages.
                val emails = (contactsByConversation[conversation.id].orEmpty() + accountEmail)
                    .filter { it.isNotEmpty() }
                    .toSet()
                candidatesBySubject.getOrPut(subjectKey) { mutableListOf() }
                    .add(GroupCandidate(conversation, emails))
            }
        return GroupCandidateCache(candidatesBySubject)
    }

    private fun resolveSimilarThreadConversation(
        normalizedSubject: String,
        participantEmails: Set<String>,
        cache: GroupCandidateCache
    ): ConversationEntity? {
        val candidates = cache.candidates(normalizedSubject)
        if (candidates.isEmpty()) return null
        // At least 0.75 overlap is needed; ties go to the most recently active conversation, then
        // the smallest id, so the choice is deterministic.
        return candidates
            .map { candidate ->
                candidate to ParticipantSimilarity.overlapCoefficient(
                    participantEmails,
                    candidate.participantEmails
                )
            }
            .filter { (_, similarity) ->
                similarity >= 0.75
            }
            .sortedWith(
                compareByDescending<Pair<GroupCandidate, Double>> { (_, similarity) -> similarity }
                    .thenByDescending { (candidate, _) ->
                        candidate.conversation.lastMessageAt ?: candidate.conversation.updatedAt
                    }
                    .thenBy { (candidate, _) -> candidate.conversation.id }
            )
            .firstOrNull()
            ?.first
            ?.conversation
    }

    private fun referenceIdentities(record: MessageFetchResult): List<String> {
        return linkedSetOf<String>().apply {
            addAll(messageIdentityTokens(record.inReplyTo))
            // The References header lists the oldest message first, so reversing it puts the
            // nearest ancestors first; the linked set keeps the first occurrence, so In-Reply-To
            // stays ahead of duplicates.
            addAll(messageIdentityTokens(record.references).asReversed())
        }.toList()
    }

    private fun messageIdentityTokens(headerValue: String?): List<String> {
        if (headerValue.isNullOrBlank()) return emptyList()
        // Message ids may be separated by whitespace or commas.
        return headerValue
            .split(Regex("[\\s,]+"))
            .filter { it.isNotEmpty() }
    }

    private fun messageIdentityCandidates(identity: String): List<String> {
        val trimmed = identity.trim()
        if (trimmed.isEmpty()) return emptyList()
        val bare = if (
            trimmed.length > 2 &&
            trimmed.startsWith("<") &&
            trimmed.endsWith(">")
        ) {
            trimmed.substring(1, trimmed.length - 1)
        } else {
            trimmed
        }
        // Returns both the bracketed and the bare form so a lookup matches however the id was
        // stored, e.g. "<a@b>" gives ["<a@b>", "a@b"] and "a@b" gives ["a@b", "<a@b>"].
        return listOf(trimmed, bare, "<$bare>")
            .filter { it.isNotEmpty() }
            .distinct()
    }

    private suspend fun resolveContacts(
        emails: List<String>,
        account: AccountEntity,
        timestamp: Instant
    ): Map<String, UUID> {
        // Addresses that fail to normalize are kept as given; distinct stops one batch from
        // inserting the same contact twice.
        val normalized = emails.map { email -> normalizeEmail(email) ?: email }.distinct()
        if (normalized.isEmpty()) return emptyMap()

        val existingContacts = database.contactDao().getByEmails(normalized)
        val existingByEmail = existingContacts.associateBy { it.emailAddress }
        val newContacts = normalized
            .filter { email -> !existingByEmail.containsKey(email) }
            .map { email -> ContactEntity(emailAddress = email) }
        if (newContacts.isNotEmpty()) {
            database.contactDao().upsertAll(newContacts)
        }

        val contacts = existingContacts + newContacts
        val contactsByEmail = contacts.associateBy { it.emailAddress }
        val contactIds = contacts.map { it.id }
        val existingLinks = database.accountContactDao().getForContacts(account.id, contactIds)
        val existingLinkIds = existingLinks.map { it.contactId }.toSet()
        val newLinks = contacts
            .filter { it.id !in existingLinkIds }
            .map { contact ->
                AccountContactEntity(
                    accountId = account.id,
                    contactId = contact.id,
                    lastInteractedAt = timestamp
                )
            }
        if (newLinks.isNotEmpty()) {
            database.accountContactDao().upsertAll(newLinks)
        }

        // Links that already exist only get their interaction time moved to this timestamp.
        if (existingLinks.isNotEmpty()) {
            database.accountContactDao().updateLastInteractedAtForContacts(
                accountId = account.id,
                contactIds = existingLinks.map { it.contactId },
                lastInteractedAt = timestamp
            )
        }

        // Keys are the normalized addresses, so callers must look up with normalized emails, not
        // the raw inputs.
        return contactsByEmail.mapValues { entry -> entry.value.id }
    }

    private companion object
}
