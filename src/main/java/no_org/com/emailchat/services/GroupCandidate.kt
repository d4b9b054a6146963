package no_org.com.emailchat.services

import no_org.com.emailchat.models.ConversationEntity

/**
 * A thread-derived group conversation with the participant addresses it is matched by;
 * GroupCandidateCache widens participantEmails in place.
 */
internal data class GroupCandidate(
    val conversation: ConversationEntity,
    var participantEmails: Set<String>,
)
