/*
 * Holds the screen the app should open next and the conversation shown now, both exposed as state
 * flows. Intents and deep-link URIs become a PendingRoute, which stays stored until
 * consumePendingRoute takes it or clearPendingRoute drops it. The visible conversation is set and
 * cleared by id, so a late clear cannot wipe a newer screen's id.
 */
package no_org.com.emailchat

import android.content.Intent
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppRouterState {
    private val _pendingRoute = MutableStateFlow<PendingRoute?>(null)
    val pendingRoute: StateFlow<PendingRoute?> = _pendingRoute.asStateFlow()

    // Id of the conversation currently on screen, if any.
    private val _visibleConversationId = MutableStateFlow<UUID?>(null)
    val visibleConversationId: StateFlow<UUID?> = _visibleConversationId.asStateFlow()

    fun setVisibleConversation(id: UUID) {
        _visibleConversationId.value = id
    }

    /** Clears the visible conversation only if it's still [id]. */
    fun clearVisibleConversation(id: UUID) {
        // compareAndSet leaves a newer value alone: if A opens, then B opens, then A's clear does
        // nothing.
        _visibleConversationId.compareAndSet(id, null)
    }

    fun setPendingRoute(route: PendingRoute) {
        _pendingRoute.value = route
    }

    /**
     * Checks in this order: the settings route extra, then the account and conversation extras
     * together, then the intent's data URI. The first match is stored as pending and returned; a
     * null result leaves the pending route as it was.
     */
    fun routeIntent(intent: Intent?): PendingRoute? {
        if (intent == null) return null
        if (intent.getStringExtra(EXTRA_ROUTE) == ROUTE_SETTINGS) {
            val route = PendingRoute.Settings
            setPendingRoute(route)
            return route
        }
        val accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID)
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)
        if (accountId != null && conversationId != null) {
            val route = PendingRoute.Conversation(
                accountId = accountId,
                conversationId = conversationId,
                conversationType = intent.getStringExtra(EXTRA_CONVERSATION_TYPE) ?: "dm",
                messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
            )
            setPendingRoute(route)
            return route
        }
        val route = parseDeepLink(intent.data)
        if (route != null) {
            setPendingRoute(route)
            return route
        }
        return null
    }

    fun parseDeepLink(uri: Uri?): PendingRoute? {
        if (uri == null) return null
        val segments = uri.pathSegments
        // The first path segment is the prefix, and the host is used only when the path is empty;
        // with neither the result is null.
        val prefix = segments.firstOrNull() ?: uri.host ?: return null
        val defaultAccountId = DEFAULT_DEMO_ACCOUNT_ID

        // Path form: /conversation/dm/42 gives type dm and conversation id 42, and a missing
        // accountId query uses the default account id.
        if (segments.size >= 3 && prefix == "conversation") {
            return PendingRoute.Conversation(
                accountId = uri.getQueryParameter("accountId") ?: defaultAccountId,
                conversationId = segments[2],
                conversationType = segments[1],
                messageId = uri.getQueryParameter("messageId")
            )
        }

        // Host form: a conversation host with path /dm/42 gives the same result, with the segments
        // shifted by one.
        if (uri.host == "conversation" && segments.size >= 2) {
            return PendingRoute.Conversation(
                accountId = uri.getQueryParameter("accountId") ?: defaultAccountId,
                conversationId = segments[1],
                conversationType = segments[0],
                messageId = uri.getQueryParameter("messageId")
            )
        }

        // For example, /channel-invite/<channelId>/my-team gives the name "My team" unless a name
        // query parameter is present.
        if (segments.size >= 3 && prefix == "channel-invite") {
            return PendingRoute.ChannelInvite(
                channelId = segments[1],
                adminEmail = uri.getQueryParameter("admin").orEmpty(),
                channelName = uri.getQueryParameter("name") ?: segments[2].asDisplayNameFromToken(),
                isPublic = uri.getQueryParameter("public").toEmailChatBoolean()
            )
        }

        // Host form: the channel id is the first path segment, and "Channel" is the fallback name.
        if (uri.host == "channel" && segments.isNotEmpty()) {
            return PendingRoute.ChannelInvite(
                channelId = segments[0],
                adminEmail = uri.getQueryParameter("admin").orEmpty(),
                channelName = uri.getQueryParameter("name") ?: "Channel",
                isPublic = uri.getQueryParameter("public").toEmailChatBoolean()
            )
        }

        // Matches a first path segment of settings, or a settings host with an empty path.
        if (prefix == ROUTE_SETTINGS) return PendingRoute.Settings
        return null
    }

    /**
     * Reads and clears, so each stored route is handed out once.
     */
    fun consumePendingRoute(): PendingRoute? {
        val route = _pendingRoute.value
        _pendingRoute.value = null
        return route
    }

    fun clearPendingRoute() {
        _pendingRoute.value = null
    }

    companion object {
        const val EXTRA_ROUTE = "route"
        const val EXTRA_ACCOUNT_ID = "accountId"
        const val EXTRA_CONVERSATION_ID = "conversationId"
        const val EXTRA_CONVERSATION_TYPE = "conversationType"
        const val EXTRA_MESSAGE_ID = "messageId"
        private const val ROUTE_SETTINGS = "settings"
        private const val DEFAULT_DEMO_ACCOUNT_ID = "00000000-0000-0000-0000-000000000001"
    }
}

/**
 * Trimmed and case-insensitive, so " Yes " is true; null and any other text are false.
 */
private fun String?.toEmailChatBoolean(): Boolean =
    when (this?.trim()?.lowercase()) {
        "1", "true", "yes", "y" -> true
        else -> false
    }

private fun String.asDisplayNameFromToken(): String =
    replace('-', ' ')
        .replace('_', ' ')
        .trim()
        .replaceFirstChar { char ->
            if (char.isLowerCase()) char.titlecase() else char.toString()
        }
        .ifBlank { "Channel" }
