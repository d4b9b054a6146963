package no_org.com.emailchat.services

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Outside the build: what is left of this piece once its functions moved into DataCoordinator.kt, the
 * fields and sets that are never initialised nor used.
 */
class DataCoordinator(
    private val context: Context,
    private val subscriptionService: SubscriptionService?,
    private val mediaCacheManager: MediaCacheManager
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
    private companion object {
        private val CRYPTOGRAPHY_PROCESS_EVENTS: Array<String>
        private val OUTBOUND_EVENT_TYPES: Set<String>
        private val SERVER_UPDATED_EVENT_TYPES: Set<String>
        private val STORED_MESSAGE_EVENT_TYPES: Set<String>
    }

    private val database: EmailChatDatabase

    private val credentialStore: CredentialStore

    private val decoder: MessageDecoder

    private var json: Json
}
