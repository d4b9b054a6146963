/*
 * Describes three kinds of destination as a closed set, so a when over PendingRoute can cover
 * every case without an else branch.
 */
package no_org.com.emailchat

sealed class PendingRoute {
    /**
     * messageId defaults to null, so no message needs naming.
     */
    data class Conversation(
        val accountId: String,
        val conversationId: String,
        val conversationType: String,
        val messageId: String? = null
    ) : PendingRoute()

    data class ChannelInvite(
        val channelId: String,
        val adminEmail: String,
        val channelName: String,
        val isPublic: Boolean
    ) : PendingRoute()

    data object Settings : PendingRoute()
}
