/*
 * Counts of merged clusters, deleted conversations, moved messages and added participants, all
 * zero by default, as in EMPTY.
 */
package no_org.com.emailchat.services

data class GroupReidentificationSummary(
    val mergedClusterCount: Int = 0,
    val deletedConversationCount: Int = 0,
    val movedMessageCount: Int = 0,
    val addedParticipantCount: Int = 0
) {
    companion object {
        val EMPTY = GroupReidentificationSummary()
    }
}
