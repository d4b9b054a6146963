/*
 * Builds and holds the app's service graph: storage, credentials, network monitoring, IMAP/SMTP
 * and Exchange EWS transports, sync, outbox and notification coordinators, plus factories for
 * screen view models. Every service is a `by lazy` property, so it is built on first access and
 * the same instance is reused after that; initializers can therefore reference properties declared
 * further down. Incoming mail runs through receiveCoordinator into syncArbiter and syncEngine,
 * which write through dataCoordinator, and completed automatic syncs feed notificationPipeline.
 * Outgoing mail runs from outboxManager through routedMessageDeliverer to SMTP or EWS. All
 * coroutine work handed out here shares one background scope.
 */
package no_org.com.emailchat

import android.content.Context

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.services.AccountBootstrapper
import no_org.com.emailchat.services.AccountConnectivityValidationResult
import no_org.com.emailchat.services.AccountConnectivityValidator
import no_org.com.emailchat.services.AccountRemovalCoordinator
import no_org.com.emailchat.services.AppDataStore
import no_org.com.emailchat.services.AppSettings
import no_org.com.emailchat.services.AttachmentService
import no_org.com.emailchat.services.AuthManager
import no_org.com.emailchat.services.AuthSessionDraft
import no_org.com.emailchat.services.BodyCleaner
import no_org.com.emailchat.services.ChannelListRepository
import no_org.com.emailchat.services.ContactImporter
import no_org.com.emailchat.services.ConversationDeletionSyncer
import no_org.com.emailchat.services.ConversationListRepository
import no_org.com.emailchat.services.ConversationRepository
import no_org.com.emailchat.services.CredentialResolver
import no_org.com.emailchat.services.DataCoordinator
import no_org.com.emailchat.services.EmailChatDatabase
import no_org.com.emailchat.services.EwsCapabilityProbe
import no_org.com.emailchat.services.ExchangeAuthSchemeSelector
import no_org.com.emailchat.services.ExchangeAutodiscoverClient
import no_org.com.emailchat.services.ExchangeEwsAccountConnectivityValidator
import no_org.com.emailchat.services.ExchangeLivePollScopeResolver
import no_org.com.emailchat.services.ImapConnectionManager
import no_org.com.emailchat.services.ImapSmtpAccountConnectivityValidator
import no_org.com.emailchat.services.InitialSyncCoordinator
import no_org.com.emailchat.services.MailboxReadStateSyncer
import no_org.com.emailchat.services.MailboxReadTransport
import no_org.com.emailchat.services.MailboxWatchTransport
import no_org.com.emailchat.services.MediaCacheManager
import no_org.com.emailchat.services.MimeBuilder
import no_org.com.emailchat.services.MimeParser
import no_org.com.emailchat.services.NetworkMonitor
import no_org.com.emailchat.services.NetworkPathCoordinator
import no_org.com.emailchat.services.NotificationPipeline
import no_org.com.emailchat.services.NotificationService
import no_org.com.emailchat.services.OAuthHttpClient
import no_org.com.emailchat.services.OAuthInteractiveSession
import no_org.com.emailchat.services.OutboxManager
import no_org.com.emailchat.services.ProviderDetector
import no_org.com.emailchat.services.ReceiveCoordinator
import no_org.com.emailchat.services.RoutedMessageDeliverer
import no_org.com.emailchat.services.SecureCredentialStore
import no_org.com.emailchat.services.SmtpClient
import no_org.com.emailchat.services.SyncArbiter
import no_org.com.emailchat.services.SyncEngine
import no_org.com.emailchat.services.SyncWorkScheduler
import no_org.com.emailchat.services.exchange.EwsClient
import no_org.com.emailchat.services.exchange.EwsMessageDeliverer
import no_org.com.emailchat.services.exchange.EwsSoapBuilder
import no_org.com.emailchat.services.exchange.EwsSoapParser
import no_org.com.emailchat.services.exchange.EwsSyncAdapter
import no_org.com.emailchat.services.exchange.ExchangeBodyHydrator
import no_org.com.emailchat.services.exchange.ExchangeFolderDiscovery
import no_org.com.emailchat.services.exchange.ExchangeMessageMapper
import no_org.com.emailchat.viewmodels.AddMembersViewModel
import no_org.com.emailchat.viewmodels.AppRootViewModel
import no_org.com.emailchat.viewmodels.ChannelInfoViewModel
import no_org.com.emailchat.viewmodels.ChannelListViewModel
import no_org.com.emailchat.viewmodels.ChatListViewModel
import no_org.com.emailchat.viewmodels.ContactsViewModel
import no_org.com.emailchat.viewmodels.ConversationViewModel
import no_org.com.emailchat.viewmodels.DMInfoViewModel
import no_org.com.emailchat.viewmodels.GroupInfoViewModel
import no_org.com.emailchat.viewmodels.GroupListViewModel
import no_org.com.emailchat.viewmodels.NewChannelViewModel
import no_org.com.emailchat.viewmodels.NewGroupViewModel
import no_org.com.emailchat.viewmodels.NotificationPermissionRequesting
import no_org.com.emailchat.viewmodels.NotificationSettingsViewModel
import no_org.com.emailchat.viewmodels.SearchViewModel
import no_org.com.emailchat.viewmodels.SettingsViewModel
import no_org.com.emailchat.viewmodels.SubscribeConfirmationViewModel

import okhttp3.OkHttpClient

class AppGraph(private val context: Context) {
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the scope or its
     * siblings, and Dispatchers.IO suits the blocking network and database work. It is shared by
     * conversationDeletionSyncer and initialSyncCoordinator.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The DAOs handed to repositories, the body hydrator, the attachment service and the auth
     * layer are all taken from this one database object.
     */
    val database: EmailChatDatabase by lazy { EmailChatDatabase.getInstance(context) }
    val appSettings: AppSettings by lazy { AppSettings(context) }
    val credentialStore: SecureCredentialStore by lazy { SecureCredentialStore(context) }
    val networkMonitor: NetworkMonitor by lazy { NetworkMonitor(context) }
    val providerDetector: ProviderDetector by lazy { ProviderDetector() }
    /**
     * One client is shared by autodiscover, the EWS capability probe, the EWS connectivity
     * validator and EwsClient. Each timeout is 8 seconds, and with redirects switched off any 3xx
     * response comes back to the caller instead of being followed.
     */
    val exchangeHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * The autodiscover client, the EWS probe and the auth scheme selector are built inline here,
     * so they are not exposed on the graph. The first two reuse exchangeHttpClient and its short
     * timeouts.
     */
    val accountBootstrapper: AccountBootstrapper by lazy {
        AccountBootstrapper(
            providerDetector = providerDetector,
            autodiscoverClient = ExchangeAutodiscoverClient(exchangeHttpClient),
            ewsProbe = EwsCapabilityProbe(exchangeHttpClient),
            authSchemeSelector = ExchangeAuthSchemeSelector(),
        )
    }
    val oauthInteractiveSession: OAuthInteractiveSession by lazy { OAuthInteractiveSession(context) }
    /**
     * OAuth calls use a separate, default-configured OkHttpClient, so the 8-second timeouts and
     * the no-redirect policy of exchangeHttpClient do not apply to them.
     */
    val oauthHttpClient: OAuthHttpClient by lazy { OAuthHttpClient(OkHttpClient()) }
    /**
     * The resolver reads stored credentials and is given the OAuth HTTP client as its token
     * refresher.
     */
    val credentialResolver: CredentialResolver by lazy {
        CredentialResolver(
            credentialStore = credentialStore,
            oauthTokenRefresher = oauthHttpClient,
        )
    }
    val imapConnectionManager: ImapConnectionManager by lazy { ImapConnectionManager() }
    /**
     * The read and watch transports are both the same ImapConnectionManager instance under two
     * interface types, so reading and watching share its connection handling.
     */
    val mailboxReadTransport: MailboxReadTransport by lazy { imapConnectionManager }
    val mailboxWatchTransport: MailboxWatchTransport by lazy { imapConnectionManager }
    val smtpClient: SmtpClient by lazy { SmtpClient() }
    val mimeBuilder: MimeBuilder by lazy { MimeBuilder() }
    val ewsSoapBuilder by lazy { EwsSoapBuilder() }
    val ewsSoapParser by lazy { EwsSoapParser() }
    val ewsClient by lazy { EwsClient(exchangeHttpClient, ewsSoapBuilder, ewsSoapParser) }
    val exchangeFolderDiscovery by lazy { ExchangeFolderDiscovery(ewsClient) }
    /**
     * bodyCleaner is declared further down; the lazy delegate resolves it when this mapper is
     * first built.
     */
    val exchangeMessageMapper by lazy { ExchangeMessageMapper(bodyCleaner) }
    val exchangeBodyHydrator: ExchangeBodyHydrator by lazy {
        // Fetched Exchange bodies are mapped and then handed to the message DAO directly, not
        // through dataCoordinator.
        ExchangeBodyHydrator(ewsClient, exchangeMessageMapper, database.messageDao())
    }
    val ewsSyncAdapter: EwsSyncAdapter by lazy {
        // Messages pulled from Exchange are mapped and then stored through dataCoordinator.
        EwsSyncAdapter(ewsClient, exchangeFolderDiscovery, exchangeMessageMapper, dataCoordinator)
    }
    val ewsMessageDeliverer: EwsMessageDeliverer by lazy {
        EwsMessageDeliverer(ewsClient, credentialResolver, mimeBuilder)
    }
    val routedMessageDeliverer: RoutedMessageDeliverer by lazy {
        // Given both the SMTP client and the EWS deliverer, plus the IMAP read transport, so it
        // can choose a delivery path for each account.
        RoutedMessageDeliverer(credentialResolver, mimeBuilder, smtpClient, ewsMessageDeliverer, mailboxReadTransport)
    }
    val outboxManager: OutboxManager by lazy {
        // Queued messages are sent through routedMessageDeliverer. networkMonitor is given so the
        // outbox can take connectivity into account.
        OutboxManager(dataCoordinator, routedMessageDeliverer, networkMonitor)
    }
    val mimeParser: MimeParser by lazy { MimeParser() }
    val bodyCleaner: BodyCleaner by lazy { BodyCleaner() }
    val imapSmtpAccountConnectivityValidator: ImapSmtpAccountConnectivityValidator by lazy {
        ImapSmtpAccountConnectivityValidator(
            imapConnectionManager = imapConnectionManager,
            smtpClient = smtpClient,
        )
    }
    val exchangeEwsAccountConnectivityValidator: ExchangeEwsAccountConnectivityValidator by lazy {
        ExchangeEwsAccountConnectivityValidator(
            httpClient = exchangeHttpClient,
        )
    }

    // Routes validation by the server family of the resolved profile.
    val accountConnectivityValidator: AccountConnectivityValidator by lazy {
        object : AccountConnectivityValidator {
            override suspend fun validateConnectivity(draft: AuthSessionDraft): AccountConnectivityValidationResult {
                // Only EXCHANGE goes to the EWS validator. Every other ServerFamily value,
                // including any added later, falls through to the IMAP/SMTP validator.
                return when (draft.resolvedProfile.serverFamily) {
                    ServerFamily.EXCHANGE ->
                        exchangeEwsAccountConnectivityValidator.validateConnectivity(draft)
                    else ->
                        imapSmtpAccountConnectivityValidator.validateConnectivity(draft)
                }
            }
        }
    }
    /**
     * Gathers account persistence, settings, secure storage, provider detection, bootstrapping,
     * the routing connectivity validator and both OAuth pieces behind one sign-in entry point.
     */
    val authManager: AuthManager by lazy {
        AuthManager(
            accountDao = database.accountDao(),
            appSettings = appSettings,
            credentialStore = credentialStore,
            networkMonitor = networkMonitor,
            providerDetector = providerDetector,
            bootstrapper = accountBootstrapper,
            connectivityValidator = accountConnectivityValidator,
            oauthInteractiveSession = oauthInteractiveSession,
            oauthHttpClient = oauthHttpClient,
        )
    }
    val conversationListRepository: ConversationListRepository by lazy {
        ConversationListRepository(database.conversationDao(), database.participantDao())
    }
    val channelListRepository: ChannelListRepository by lazy { ChannelListRepository(database.channelDao()) }
    val conversationRepository: ConversationRepository by lazy { ConversationRepository(database) }
    /**
     * The same DataCoordinator instance also fills the localDeletion, baselineSyncState and
     * dataProvider roles elsewhere in this graph. Because of that, all local writes and reads go
     * through one object.
     */
    val dataCoordinator: DataCoordinator by lazy {
        DataCoordinator(database, credentialStore, mediaCacheManager)
    }
    /**
     * Read state is pushed to the server through IMAP or EWS, with credentials from the shared
     * resolver.
     */
    val conversationReadSyncer: MailboxReadStateSyncer by lazy {
        MailboxReadStateSyncer(database, mailboxReadTransport, ewsClient, credentialResolver)
    }
    val conversationDeletionSyncer: ConversationDeletionSyncer by lazy {
        // Server-side deletions are launched on backgroundScope, so they can outlive the view
        // model that asked for them.
        ConversationDeletionSyncer(
            database = database,
            localDeletion = dataCoordinator,
            mailboxReadTransport = mailboxReadTransport,
            ewsClient = ewsClient,
            credentialResolver = credentialResolver,
            backgroundScope = backgroundScope,
        )
    }
    val syncEngine: SyncEngine by lazy {
        SyncEngine(
            dataCoordinator = dataCoordinator,
            credentialResolver = credentialResolver,
            readTransport = mailboxReadTransport,
            mimeParser = mimeParser,
            bodyCleaner = bodyCleaner,
            ewsSyncAdapter = ewsSyncAdapter,
            ewsBodyHydrator = exchangeBodyHydrator,
        )
    }
    val syncArbiter: SyncArbiter by lazy {
        // The handler is installed inside the lazy initializer, before any caller can get hold of
        // the arbiter, so no automatic sync can finish without it. notificationPipeline is only
        // resolved when the first automatic sync completes. accountId and startedAt are passed on
        // as the notification window.
        SyncArbiter(syncEngine).also { arbiter ->
            arbiter.automaticSyncCompletedHandler = { accountId, startedAt ->
                notificationPipeline.processNotificationWindow(accountId, startedAt)
            }
        }
    }
    val receiveCoordinator: ReceiveCoordinator by lazy {
        ReceiveCoordinator(
            watchTransport = mailboxWatchTransport,
            syncArbiter = syncArbiter,
            credentialProvider = { account ->
                val credentials = credentialResolver.resolveForAccount(account)
                    ?: error("Missing credential for account ${account.id}")
                credentials.transportCredential
            },
            exchangeLivePollScopeResolver = ExchangeLivePollScopeResolver(exchangeFolderDiscovery),
        )
    }
    val accountRemovalCoordinator: AccountRemovalCoordinator by lazy {
        // Pulls in initial sync, the arbiter, the receive watcher and the credential resolver, so
        // removing an account can reach each place where per-account work or secrets live.
        AccountRemovalCoordinator(
            initialSyncCoordinator = initialSyncCoordinator,
            syncArbiter = syncArbiter,
            receiveCoordinator = receiveCoordinator,
            credentialResolver = credentialResolver,
        )
    }
    val dataStore: AppDataStore by lazy {
        AppDataStore(
            accountDao = database.accountDao(),
            appSettings = appSettings,
        )
    }
    val networkPathCoordinator: NetworkPathCoordinator by lazy {
        // Takes the network monitor together with the sync, receive, outbox and initial-sync
        // components, so it can drive each of them when network availability is reported.
        NetworkPathCoordinator(
            networkMonitor = networkMonitor,
            syncArbiter = syncArbiter,
            receiveCoordinator = receiveCoordinator,
            outboxManager = outboxManager,
            dataStore = dataStore,
            dataCoordinator = dataCoordinator,
            initialSyncCoordinator = initialSyncCoordinator,
        )
    }
    val initialSyncCoordinator: InitialSyncCoordinator by lazy {
        InitialSyncCoordinator(
            context = context,
            dataStore = dataStore,
            baselineSyncState = dataCoordinator,
            syncPerformer = syncEngine,
            networkStatusProvider = networkMonitor,
            scope = backgroundScope,
            onCompleted = { accountId ->
                val currentAccount = dataStore.getSelectedAccount()
                if (currentAccount?.id == accountId) {
                    receiveCoordinator.startOrResumeWatch(currentAccount)
                }
                syncWorkScheduler.scheduleBackgroundRefresh()
            },
        )
    }
    val notificationService: NotificationService by lazy {
        // Receives the router's visibleConversationId, so notifications can tell which
        // conversation is on screen. Building this service also builds routerState.
        NotificationService(
            context = context,
            visibleConversationId = routerState.visibleConversationId,
        )
    }
    val notificationPipeline: NotificationPipeline by lazy {
        NotificationPipeline(
            dataCoordinator = dataCoordinator,
            notificationService = notificationService,
        )
    }
    val syncWorkScheduler: SyncWorkScheduler by lazy { SyncWorkScheduler(context) }
    /**
     * One router state instance is shared with notificationService, so navigation updates are seen
     * there directly.
     */
    val routerState: AppRouterState by lazy { AppRouterState() }
    val mediaCacheManager: MediaCacheManager by lazy { MediaCacheManager(context) }
    val attachmentService: AttachmentService by lazy {
        AttachmentService(
            mailboxReadTransport = mailboxReadTransport,
            cacheManager = mediaCacheManager,
            accountDao = database.accountDao(),
            attachmentDao = database.attachmentDao(),
            messageDao = database.messageDao(),
            credentialResolver = credentialResolver,
            ewsClient = ewsClient,
        )
    }
    val contactImporter: ContactImporter by lazy { ContactImporter(context.contentResolver) }

    /**
     * Each factory call returns a new view model, while every service it receives is the graph's
     * shared instance. The permission requester is optional and defaults to null.
     */
    fun makeAppRootViewModel(
        notificationPermissionRequester: NotificationPermissionRequesting? = null,
    ): AppRootViewModel {
        return AppRootViewModel(
            dataStore = dataStore,
            notificationPermissionRequester = notificationPermissionRequester,
        )
    }

    fun makeChatListViewModel(accountId: UUID): ChatListViewModel {
        // dataCoordinator fills two separate constructor parameters, and deletion goes through the
        // syncer so the server is updated as well. The group and channel list factories below use
        // the same wiring.
        return ChatListViewModel(accountId, dataCoordinator, dataCoordinator, conversationDeletionSyncer)
    }

    fun makeGroupListViewModel(accountId: UUID): GroupListViewModel {
        return GroupListViewModel(accountId, dataCoordinator, dataCoordinator, conversationDeletionSyncer)
    }

    fun makeChannelListViewModel(accountId: UUID): ChannelListViewModel {
        return ChannelListViewModel(accountId, dataCoordinator, dataCoordinator, conversationDeletionSyncer)
    }

    fun makeContactsViewModel(accountId: UUID): ContactsViewModel {
        // Contact import reads from the platform ContentResolver through contactImporter.
        return ContactsViewModel(accountId, dataCoordinator, contactImporter)
    }

    fun makeNewGroupViewModel(accountId: UUID): NewGroupViewModel {
        return NewGroupViewModel(accountId, context, dataCoordinator)
    }

    fun makeNewChannelViewModel(accountId: UUID): NewChannelViewModel {
        return NewChannelViewModel(accountId, context, dataCoordinator)
    }

    fun makeAddMembersViewModel(accountId: UUID): AddMembersViewModel {
        return AddMembersViewModel(accountId, dataCoordinator)
    }

    /**
     * The conversation screen gets sending through the outbox, read-state and deletion syncing to
     * the server, and attachment fetching through attachmentService.
     */
    fun makeConversationViewModel(conversationId: UUID): ConversationViewModel {
        return ConversationViewModel(
            conversationId = conversationId,
            context = context,
            dataProvider = dataCoordinator,
            outboxManager = outboxManager,
            readSyncer = conversationReadSyncer,
            deletionSyncer = conversationDeletionSyncer,
            attachmentResolver = attachmentService,
        )
    }

    fun makeSubscribeConfirmationViewModel(accountId: UUID): SubscribeConfirmationViewModel {
        // Gets outboxManager along with the data layer, so confirming a subscription can queue
        // outgoing mail.
        return SubscribeConfirmationViewModel(accountId, dataCoordinator, outboxManager)
    }

    fun makeDMInfoViewModel(conversationId: UUID): DMInfoViewModel {
        return DMInfoViewModel(conversationId, dataCoordinator)
    }

    fun makeGroupInfoViewModel(conversationId: UUID): GroupInfoViewModel {
        return GroupInfoViewModel(conversationId, dataCoordinator)
    }

    fun makeChannelInfoViewModel(conversationId: UUID): ChannelInfoViewModel {
        return ChannelInfoViewModel(conversationId, dataCoordinator)
    }

    /**
     * conversationId is optional and defaults to null.
     */
    fun makeSearchViewModel(accountId: UUID, conversationId: UUID? = null): SearchViewModel {
        return SearchViewModel(accountId, conversationId, dataCoordinator)
    }

    fun makeSettingsViewModel(accountId: UUID): SettingsViewModel {
        // Account removal goes through accountRemovalCoordinator, not dataCoordinator alone, so
        // sync, watching and credentials are handled as well.
        return SettingsViewModel(accountId, context, dataCoordinator, accountRemovalCoordinator)
    }

    fun makeNotificationSettingsViewModel(accountId: UUID): NotificationSettingsViewModel {
        // Unlike the other factories, this constructor takes context before accountId.
        return NotificationSettingsViewModel(context, accountId, dataCoordinator)
    }
}
