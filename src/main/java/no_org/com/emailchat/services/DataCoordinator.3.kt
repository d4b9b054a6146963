package no_org.com.emailchat.services

/**
 * Business orchestration layer for EmailChat.
 *
 * Outside the build: what is left of this piece once its members moved into DataCoordinator.kt, the
 * two unused constructor parameters whose types are declared nowhere.
 */
class DataCoordinator(
    private val database: EmailChatDatabase,
    private val inboundDetailLookup: BaselineInboundDetailLookup = BaselineInboundDetailLookup { _, _ -> null },
    private val vcfResolver: BaselineVCFResolver = BaselineVCFResolver { _, _, _, _, _, _ -> null }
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
}
