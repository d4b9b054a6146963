/*
 * Keeps an in-memory index of conversations under a normalized subject, each with its known
 * participant emails, and changes the wrapped map in place. Callers register conversations, read
 * candidates by subject, and widen a conversation's participants by id across every subject list.
 * Registering the same conversation again adds a second entry.
 */
package no_org.com.emailchat.services

import java.util.UUID

import no_org.com.emailchat.models.ConversationEntity

internal class GroupCandidateCache(
    private val candidatesBySubject: MutableMap<String, MutableList<GroupCandidate>>
) {
    fun candidates(normalizedSubject: String): List<GroupCandidate> =
        candidatesBySubject[normalizedSubject].orEmpty()

    fun register(conversation: ConversationEntity, normalizedSubject: String, participantEmails: Set<String>) {
        candidatesBySubject.getOrPut(normalizedSubject) { mutableListOf() }.add(
            GroupCandidate(
                conversation = conversation,
                participantEmails = participantEmails
            )
        )
    }

    fun widen(conversationId: UUID, participantEmails: Set<String>) {
        candidatesBySubject.values.forEach { candidates ->
            candidates.forEach { candidate ->
                if (candidate.conversation.id == conversationId) {
                    // This is a set union, so repeated emails are not duplicated, and a
                    // conversation listed under several subjects is widened in each list.
                    candidate.participantEmails = candidate.participantEmails + participantEmails
                }
            }
        }
    }

    companion object {
        // A fresh, independent cache on every access.
        val EMPTY: GroupCandidateCache
            get() = GroupCandidateCache(mutableMapOf())
    }
}
