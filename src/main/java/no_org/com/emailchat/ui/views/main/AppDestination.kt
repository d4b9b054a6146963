/*
 * Builds the navigation route strings for the app's screens, each paired with a pattern function
 * whose brace placeholders use the same argument names as the built string. Optional query
 * arguments are left off entirely when blank. Invite and subscription routes pass their text
 * arguments through Uri.encode, while ids go into path segments as given.
 */
package no_org.com.emailchat.ui.views.main

import android.net.Uri

// ── Route builders ────────────────────────────────────────────────────────────
// String route templates are the nav mechanism; route strings are built here,
// and the URL-bearing routes encode their query args instead of passing them raw.
internal object AppDestination {
    const val STORAGE_SETTINGS = "storage_settings"
    const val NOTIFICATION_SETTINGS = "notification_settings"
    const val ACCOUNT_SETTINGS = "account_settings"
    const val NEW_CHAT = "new_chat"
    const val NEW_GROUP = "new_group"
    const val NEW_CHANNEL = "new_channel"
    const val ROADMAP = "roadmap"
    const val SEARCH = "search"
    const val CONVERSATION = "conversation"
    const val DM_INFO = "dm_info"
    const val GROUP_INFO = "group_info"
    const val CHANNEL_INFO = "channel_info"
    const val ADD_MEMBERS = "add_members"
    const val IMAGE_VIEWER = "image_viewer"
    const val FILE_PREVIEW = "file_preview"
    const val INVITE_LINK = "invite_link"
    /**
     * Private, so code outside the object can reach this route only through the
     * subscribeConfirmation builder and its pattern.
     */
    private const val SUBSCRIBE_CONFIRMATION = "subscribe_confirmation"

    /** Conversation route; [messageId] is appended only when it isn't blank. */
    fun conversation(type: String, id: String, messageId: String? = null): String =
        "$CONVERSATION/$type/$id" + if (messageId.isNullOrBlank()) "" else "?messageId=$messageId"
    /**
     * conversation("dm", "42", "m7") gives "conversation/dm/42?messageId=m7", while
     * conversation("dm", "42") or a blank messageId gives "conversation/dm/42".
     */
    fun conversationPattern(): String = "$CONVERSATION/{type}/{id}?messageId={messageId}"

    /**
     * Blank is treated like null, so search(" ") returns plain "search" with no query part.
     */
    fun search(conversationId: String? = null): String =
        if (conversationId.isNullOrBlank()) SEARCH else "$SEARCH?conversationId=$conversationId"
    fun searchPattern(): String = "$SEARCH?conversationId={conversationId}"

    /**
     * Each info, image and file route carries its id as a single path segment, matching the {id}
     * placeholder in the paired pattern.
     */
    fun dmInfo(id: String): String = "$DM_INFO/$id"
    fun dmInfoPattern(): String = "$DM_INFO/{id}"
    fun groupInfo(id: String): String = "$GROUP_INFO/$id"
    fun groupInfoPattern(): String = "$GROUP_INFO/{id}"
    fun channelInfo(id: String): String = "$CHANNEL_INFO/$id"
    fun channelInfoPattern(): String = "$CHANNEL_INFO/{id}"
    fun imageViewer(id: String): String = "$IMAGE_VIEWER/$id"
    fun imageViewerPattern(): String = "$IMAGE_VIEWER/{id}"
    fun filePreview(id: String): String = "$FILE_PREVIEW/$id"
    fun filePreviewPattern(): String = "$FILE_PREVIEW/{id}"

    /** URL-bearing args ride along encoded as query params so separators in the
     *  URL can't corrupt the route. */
    fun inviteLink(link: String, channelName: String): String =
        "$INVITE_LINK?link=${Uri.encode(link)}&channelName=${Uri.encode(channelName)}"
    /**
     * Placeholder names here must match the query keys written by inviteLink, or the arguments
     * will not be extracted.
     */
    fun inviteLinkPattern(): String = "$INVITE_LINK?link={link}&channelName={channelName}"
    fun subscribeConfirmation(
        channelId: String,
        adminEmail: String,
        channelName: String,
        isPublic: Boolean,
    ): String =
        "$SUBSCRIBE_CONFIRMATION/$channelId" +
            "?adminEmail=${Uri.encode(adminEmail)}" +
            "&channelName=${Uri.encode(channelName)}" +
            "&isPublic=$isPublic"
    fun subscribeConfirmationPattern(): String =
        "$SUBSCRIBE_CONFIRMATION/{channelId}?adminEmail={adminEmail}&channelName={channelName}&isPublic={isPublic}"
}
