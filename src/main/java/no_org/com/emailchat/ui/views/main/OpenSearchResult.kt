package no_org.com.emailchat.ui.views.main

import androidx.navigation.NavHostController
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.SearchResult

/**
 * Opens the conversation of a search result, scrolled to the matched message. The search screen
 * is replaced; a search inside a conversation also replaces that conversation, so Back does not
 * return to a second copy of it.
 */
internal fun openSearchResult(navController: NavHostController, result: SearchResult, inConversation: Boolean) {
    // The conversation types as the app's conversation routes name them.
    val type = when (result.conversationType) {
        ConversationType.DM -> "dm"
        ConversationType.GROUP, ConversationType.EMAIL_THREAD -> "group"
        ConversationType.CHANNEL -> "channel"
    }
    navController.navigate(
        AppDestination.conversation(type, result.conversationId.toString(), result.messageId.toString())
    ) {
        val popTo = if (inConversation) AppDestination.conversationPattern() else AppDestination.searchPattern()
        popUpTo(popTo) { inclusive = true }
    }
}
