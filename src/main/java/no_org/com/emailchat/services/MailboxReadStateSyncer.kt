/*
 * Pushes local read marks for a conversation to mail servers. Pending messages are grouped by
 * account and each account's credential is resolved. Messages then go to an IMAP flag update or an
 * EWS read-state call, chosen by server family. Failures for one account are swallowed, and the
 * conversation's pending marks are cleared afterward.
 */
package no_org.com.emailchat.services

import java.util.UUID

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.RemoteMessageReference
import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.services.exchange.EwsClientApi
import no_org.com.emailchat.services.exchange.EwsItemIdentifier

class MailboxReadStateSyncer(
    private val database: EmailChatDatabase,
    private val mailboxReadTransport: MailboxReadTransport,
    private val ewsClient: EwsClientApi,
    private val credentialResolver: CredentialResolver,
) : ConversationReadSyncing {
    override suspend fun syncConversationRead(conversationId: UUID) {
        val pendingMessages = database.messageDao().getPendingReadMessages(conversationId)
        if (pendingMessages.isEmpty()) {
            return
        }

        // Messages with a null account id form their own group, which is left out of the lookup
        // and skipped in the loop below.
        val byAccount = pendingMessages.groupBy { it.accountId }
        val accountIds = byAccount.keys.filterNotNull()
        val accountsById = (
            if (accountIds.isEmpty()) emptyList()
            else database.accountDao().getAccountsByIds(accountIds)
            )
            .associateBy { it.id }

        byAccount.forEach { (accountId, messages) ->
            val account = accountId?.let(accountsById::get) ?: return@forEach
            // A missing or empty transport credential skips the account without raising an error.
            val credential = credentialResolver.resolveForAccount(account)
                ?.transportCredential
                ?.takeIf { it.isNotEmpty() }
                ?: return@forEach
            // A failure for one account does not stop the others or keep the pending state.
            runCatching {
                when (account.serverFamily) {
                    ServerFamily.STANDARD_MAIL -> syncImapRead(account, credential, messages)
                    ServerFamily.EXCHANGE -> syncEwsRead(account, credential, messages)
                }
            }
        }

        // This runs after skipped or failed accounts too, so their pending marks are cleared along
        // with the rest.
        database.messageDao().clearPendingReadSync(conversationId)
    }

    private suspend fun syncImapRead(
        account: AccountEntity,
        credential: String,
        messages: List<MessageEntity>,
    ) {
        // Messages without an IMAP reference drop out, and the rest become UIDs grouped by
        // mailbox; for example, three in INBOX and one in Archive give two entries.
        val byMailbox = messages
            .mapNotNull { message ->
                (message.remoteMessageReference as? RemoteMessageReference.Imap)
                    ?.let { remote -> remote.mailbox to remote.uid }
            }
            .groupBy({ it.first }, { it.second })

        if (byMailbox.isEmpty()) {
            return
        }

        // The lease is taken only when there is work, and finally releases it even if an update
        // throws.
        val lease = mailboxReadTransport.acquire(account, credential)
        try {
            // Each mailbox gets its own child coroutine on the shared session, and coroutineScope
            // waits for all of them; one failure cancels the others and is rethrown.
            coroutineScope {
                byMailbox.forEach { (mailbox, uids) ->
                    launch {
                        lease.session.updateFlags(uids, listOf("\\Seen"), true, mailbox)
                    }
                }
            }
        } finally {
            mailboxReadTransport.release(lease)
        }
    }

    private suspend fun syncEwsRead(
        account: AccountEntity,
        credential: String,
        messages: List<MessageEntity>,
    ) {
        // Messages without an EWS reference are dropped, and the rest go in one call that marks
        // them read.
        val items = messages.mapNotNull { message ->
            (message.remoteMessageReference as? RemoteMessageReference.Ews)
                ?.let { EwsItemIdentifier(it.itemId, it.changeKey) }
        }
        if (items.isEmpty()) {
            return
        }

        ewsClient.updateReadState(
            account,
            credential,
            items,
            true,
        )
    }
}
