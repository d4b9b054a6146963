package no_org.com.emailchat.services

import no_org.com.emailchat.models.StoredTextPartDescriptor

/**
 * Provides stored data and actions for the app's feature interfaces.
 */
class DataCoordinator :
    BaselineSyncStateProviding,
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

    /**
     * Describes where a remote attachment can be found.
     */
    private data class StoredRemoteAttachmentReference(
        val kind: String,
        val uid: Int? = null,
        val mailbox: String? = null,
        val partPath: String? = null,
        val encoding: String? = null,
        val itemId: String? = null,
        val attachmentId: String? = null,
        val fileName: String? = null,
        val contentType: String? = null,
    )

    /**
     * Describes how a stored message body can be filled in from its text parts or remote item.
     */
    private data class StoredBodyHydrationDescriptor(
        val kind: String,
        val textParts: List<StoredTextPartDescriptor> = emptyList(),
        val itemId: String? = null,
        val changeKey: String? = null,
        val bodyKind: String? = null,
    )

    /**
     * Describes where the remote message can be found.
     */
    private data class StoredRemoteMessageReference(
        val kind: String,
        val uid: Int? = null,
        val mailbox: String? = null,
        val itemId: String? = null,
        val changeKey: String? = null,
        val folderId: String? = null,
        val folderName: String? = null,
    )

}
