package no_org.com.emailchat.services

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.models.RemoteMessageReference
import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.services.exchange.EwsClientApi
import no_org.com.emailchat.services.exchange.EwsDistinguishedFolderId
import no_org.com.emailchat.services.exchange.EwsFolderTarget
import no_org.com.emailchat.services.exchange.EwsItemIdentifier

/**
 * Implementation of [ConversationDeletionSyncing].
 *
 * The injected [localDeletion] performs only the local-device removal. This class orchestrates:
 *
 *  1. Snapshot the account(s) and remote references for messages in this conversation BEFORE we
 *     wipe them locally.
 *  2. Invoke [LocalConversationDeleting] to clear the local cache.
 *  3. Asynchronously move the captured remote references to the connected server's Trash / Deleted
 *     Items folder on [backgroundScope]. Any failure is swallowed.
 */
class ConversationDeletionSyncer(
    private val database: EmailChatDatabase,
    private val localDeletion: LocalConversationDeleting,
    private val mailboxReadTransport: MailboxReadTransport,
    private val ewsClient: EwsClientApi,
    private val credentialResolver: CredentialResolver,
    private val backgroundScope: CoroutineScope,
) : ConversationDeletionSyncing {

    override suspend fun deleteConversation(conversationId: UUID) {
        // 1) Snapshot before local deletion drops the rows.
        val messages = database.messageDao().getForConversation(conversationId)
        val remotePlans = buildAccountPlans(messages)

        // 2) Make the local removal authoritative and wait for it.
        localDeletion.deleteConversation(conversationId)

        // 3) Best-effort remote Trash move that outlives the caller's scope.
        scheduleRemoteTrashMove(remotePlans)
    }

    override suspend fun deleteMessage(messageId: UUID) {
        // 1) Snapshot before local deletion drops the row.
        val message = database.messageDao().getById(messageId)
        // An unknown id yields no remote plan, but the local delete is still invoked.
        val remotePlans = if (message == null) emptyList() else buildAccountPlans(listOf(message))

        // 2) Make the local removal authoritative and wait for it.
        localDeletion.deleteMessage(messageId)

        // 3) Best-effort remote Trash move that outlives the caller's scope.
        scheduleRemoteTrashMove(remotePlans)
    }

    /**
     * Resolves per-account remote-trash plans from the snapshot of messages being deleted.
     *
     * IMAP messages are grouped by account and then by their source mailbox. Exchange messages
     * accumulate into a single batch per account.
     *
     * Messages whose [RemoteMessageReference] is null (not yet synchronized) or whose account is
     * missing contribute nothing; their local rows still disappear via [LocalConversationDeleting].
     */
    private suspend fun buildAccountPlans(messages: List<MessageEntity>): List<AccountTrashPlan> {
        val plans = mutableListOf<AccountTrashPlan>()
        val byAccount = messages.groupBy { it.accountId }

        for ((accountId, accountMessages) in byAccount) {
            // Messages without an account cannot be mapped to a server and are skipped.
            if (accountId == null) continue
            val account = database.accountDao().getAccountById(accountId) ?: continue
            val imapUidsByMailbox = mutableMapOf<String, MutableSet<Int>>()
            val ewsItemIds = mutableListOf<EwsItemIdentifier>()

            for (message in accountMessages) {
                when (val ref = message.remoteMessageReference) {
                    is RemoteMessageReference.Imap -> {
                        imapUidsByMailbox.getOrPut(ref.mailbox) { mutableSetOf() }.add(ref.uid)
                    }
                    is RemoteMessageReference.Ews -> {
                        ewsItemIds.add(
                            EwsItemIdentifier(ref.itemId, ref.changeKey)
                        )
                    }
                    null -> Unit
                }
            }

            // Accounts with no synchronized references produce no plan, so no connection is opened
            // for them.
            if (imapUidsByMailbox.isEmpty() && ewsItemIds.isEmpty()) continue

            plans += AccountTrashPlan(
                account = account,
                imapUidsByMailbox = imapUidsByMailbox.mapValues { it.value.sorted() },
                ewsItemIds = ewsItemIds.distinctBy { it.id },
            )
        }
        return plans
    }

    /**
     * Schedules a fire-and-forget coroutine that walks the captured [plans] and asks each provider
     * to move its captured references to the server Trash. Errors are swallowed.
     */
    private fun scheduleRemoteTrashMove(plans: List<AccountTrashPlan>) {
        // Nothing is launched when no message had a remote reference.
        if (plans.isEmpty()) return

        backgroundScope.launch {
            for (plan in plans) {
                // Each account plan is isolated, so one account's failure does not prevent moves
                // for the rest.
                runCatching {
                    performRemoteTrashMove(plan)
                }
            }
        }
    }

    /**
     * One per-account remote Trash move.
     */
    internal suspend fun performRemoteTrashMove(plan: AccountTrashPlan) {
        val credentials = credentialResolver.resolveForAccount(plan.account) ?: return
        // An empty transport credential counts as missing, and the remote move is skipped without
        // error.
        val credential = credentials.transportCredential?.takeIf { it.isNotEmpty() } ?: return

        // Only the reference list that matches the account's server family is used. The other list
        // is ignored.
        when (plan.account.serverFamily) {
            ServerFamily.STANDARD_MAIL -> moveImapToTrash(plan.account, credential, plan.imapUidsByMailbox)
            ServerFamily.EXCHANGE -> moveEwsToDeletedItems(plan.account, credential, plan.ewsItemIds)
        }
    }

    private suspend fun moveImapToTrash(
        account: AccountEntity,
        credential: String,
        imapUidsByMailbox: Map<String, List<Int>>,
    ) {
        if (imapUidsByMailbox.isEmpty()) return
        val lease = mailboxReadTransport.acquire(account, credential)
        try {
            // Returning here still runs the finally block, so the lease is always released.
            val trashPath = resolveTrashMailbox(account, lease.session) ?: return
            for ((mailbox, uids) in imapUidsByMailbox) {
                if (uids.isEmpty()) continue
                // Messages already in Trash are left alone. The comparison ignores case to match
                // resolveTrashMailbox.
                if (mailbox.equals(trashPath, ignoreCase = true)) continue
                // Each mailbox is wrapped separately, so a failed move from one source mailbox
                // does not stop the others.
                runCatching { lease.session.moveMessages(uids, mailbox, trashPath) }
            }
        } finally {
            mailboxReadTransport.release(lease)
        }
    }

    private suspend fun moveEwsToDeletedItems(
        account: AccountEntity,
        credential: String,
        itemIds: List<EwsItemIdentifier>,
    ) {
        if (itemIds.isEmpty()) return
        // Items go in batches of at most EWS_MOVE_BATCH_SIZE, so 250 ids make requests of 100, 100
        // and 50. An exception from one batch ends this account's move, and the per-plan
        // runCatching in scheduleRemoteTrashMove absorbs it.
        for (chunk in itemIds.chunked(EWS_MOVE_BATCH_SIZE)) {
            ewsClient.moveItems(
                account,
                credential,
                chunk,
                EwsFolderTarget.Distinguished(EwsDistinguishedFolderId.DELETED_ITEMS),
            )
        }
    }

    /**
     * Returns the server-side mailbox path an account should receive normal-delete moves into.
     *
     * Prefers the mailbox flagged as Trash when present. Otherwise falls back to the per-provider
     * name from [ProviderConfig.knownTrashFolderPath], using the matching discovered mailbox's
     * selectable name when one exists and the provider path itself otherwise.
     */
    private suspend fun resolveTrashMailbox(
        account: AccountEntity,
        session: MailboxReadSession,
    ): String? {
        val mailboxes = session.listMailboxes()
        // A mailbox flagged as Trash wins over any provider-known name.
        mailboxes.firstOrNull { it.isTrash }?.let { return it.selectableName }

        val candidate = ProviderConfig.knownTrashFolderPath(account.providerType) ?: return null
        // If no discovered mailbox matches the provider name, the name itself is still returned as
        // the target.
        return mailboxes.firstOrNull {
            it.selectableName.equals(candidate, ignoreCase = true) ||
                it.displayName.equals(candidate, ignoreCase = true)
        }?.selectableName ?: candidate
    }

    /**
     * Pre-deletion snapshot of remote references grouped by account. Holds everything
     * [performRemoteTrashMove] needs so the captured plan is independent of post-delete state.
     */
    internal data class AccountTrashPlan(
        val account: AccountEntity,
        val imapUidsByMailbox: Map<String, List<Int>>,
        val ewsItemIds: List<EwsItemIdentifier>,
    )

    private companion object {
        /** Maximum number of EWS items moved per request. */
        const val EWS_MOVE_BATCH_SIZE = 100
    }
}
