/*
 * Drains the outbox. flushQueue reads due items, groups them by account, builds an OutboundMessage
 * for each, hands it to MessageDelivering and writes the outcome back through OutboxDataSource.
 * One Mutex keeps flushes from overlapping, and a flush that cannot take it just returns. Bad data
 * and invalid messages become terminal at once. Retryable failures back off exponentially until a
 * retry cap, and an auth failure blocks the account and ends its batch. resumeAuthBlockedQueue and
 * retryMessage first reset stored state, then flush only if something changed.
 */
package no_org.com.emailchat.services

import java.io.File
import java.time.Clock
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.toUuidOrNull

/**
 * 出站投递队列管理器
 *
 * 作用：
 * - 负责读取 OutboxWorkItem 并将消息通过 MessageDelivering 发送
 * - 处理重试策略、账户级别认证问题、以及持久化状态更新
 */
class OutboxManager(
    private val dataSource: OutboxDataSource,
    private val deliverer: MessageDelivering,
    private val networkStatusProvider: NetworkStatusProviding,
    private val clock: Clock = Clock.systemUTC()
) : OutboxManagerProtocol {
    // Prevents concurrent flushes; a flush requested while another one runs is skipped, but a new
    // item's notification waits for it first, as that flush may have read its items before this one.
    private val flushMutex = Mutex()

    private companion object {
        // Backoff starts at 15 seconds, doubles with each retry and is capped at 300 seconds by
        // retryDelaySeconds.
        const val BASE_RETRY_DELAY_SECONDS = 15L
        const val MAX_RETRY_DELAY_SECONDS = 300L
        // The failure that would raise retryCount to 5 becomes terminal instead, so an item
        // starting at 0 gets five delivery attempts.
        const val MAX_RETRIES = 5

        const val DEFAULT_SUBJECT = "EmailChat"
        const val DEFAULT_CHANNEL_NAME = "Channel"
        // outgoingSubject strips one leading copy of this prefix before adding it again.
        const val CHANNEL_SUBJECT_PREFIX = "[Channel] "
    }

    override suspend fun notifyNewItem() {
        // Another flush may take the lock between this empty withLock and the call below, and in
        // that case this call returns without flushing itself.
        flushMutex.withLock { }
        flushQueue()
    }

    /**
     * If the device is offline or another flush holds the lock, the call does nothing, so callers
     * cannot count on a flush having run.
     */
    override suspend fun flushQueue() {
        // 跳过在平台判定为离线的情况。
        if (!networkStatusProvider.currentStatus.isOnline) return
        // 避免并发 flush（不可重入）。
        if (!flushMutex.tryLock()) return
        // The finally releases the lock on every exit, including the early empty return and
        // cancellation.
        try {
            val now = Instant.now(clock)
            val items = dataSource.pendingOutboxItems(now)
            if (items.isEmpty()) return

            // Process by account.
            val grouped = linkedMapOf<UUID?, MutableList<OutboxWorkItem>>()
            // linkedMapOf keeps accounts in the order of their first due item, and keeps the
            // oldest-first order inside each account. Items without an account share the null key.
            for (item in items) {
                val key = item.account?.id
                grouped.getOrPut(key) { mutableListOf() }.add(item)
            }

            for ((accountId, accountItems) in grouped) {
                if (accountId == null) {
                    // 如果找不到关联的账户，则把该 item 标记为终态错误，避免重复尝试。
                    for (item in accountItems) {
                        dataSource.markOutboxItemTerminal(item.id, item.messageId, "Missing account info")
                    }
                    continue
                }
                processAccountBatch(accountItems)
            }
        } finally {
            flushMutex.unlock()
        }
    }

    /**
     * If nothing was blocked there is nothing new to send. Resumed rows are due now, so the flush
     * picks them up, provided the device is online.
     */
    override suspend fun resumeAuthBlockedQueue(accountId: UUID) {
        val count = dataSource.resumeAuthBlockedOutboxItems(accountId, Instant.now(clock))
        if (count <= 0) return
        flushQueue()
    }

    override suspend fun retryMessage(messageId: UUID) {
        val changed = dataSource.retryOutgoingMessage(messageId, Instant.now(clock))
        if (!changed) return
        flushQueue()
    }

    /**
     * 批处理某个账户下的多个 OutboxWorkItem。
     *
     * 注意：遇到认证失败（auth failure）时会将账户标记为 auth-blocked，并停止继续处理该批次。
     */
    private suspend fun processAccountBatch(items: List<OutboxWorkItem>) {
        // Every item was grouped under the same account id, so the first item's account entity is
        // used for every delivery.
        val account = items.firstOrNull()?.account ?: return
        for (item in items) {
            // A false result from processControlItem means an auth failure, which ends the batch
            // the same way as the return further down.
            if (item.isControlItem()) {
                if (!processControlItem(item, account)) break
                continue
            }

            val messageId = item.messageId
            val message = item.message
            val conversation = item.conversation

            // data shape issues -> terminal error
            if (messageId == null || message == null) {
                dataSource.markOutboxItemTerminal(item.id, messageId, "Related message not found")
                continue
            }
            if (conversation == null) {
                dataSource.markOutboxItemTerminal(item.id, messageId, "Related conversation not found")
                continue
            }

            // Marked sending before the message is built, so an invalid message goes from sending
            // straight to terminal.
            dataSource.markOutboxItemSending(messageId)

            val outbound = try {
                makeOutboundMessage(item, account, message, conversation)
            } catch (e: IllegalArgumentException) {
                dataSource.markOutboxItemTerminal(item.id, messageId, e.message ?: "Invalid outgoing message")
                continue
            }

            val now = Instant.now(clock)
            // Cancellation is rethrown so that coroutine cancellation is not recorded as a retry.
            // Any other thrown error becomes a retryable failure whose reason is the exception's
            // message.
            val outcome = try {
                deliverer.deliver(account, outbound)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                MessageDeliveryOutcome.RetryableFailure(
                    messageId,
                    message.emailMessageId,
                    exception.localizedMessage ?: "Delivery failed",
                    now
                )
            }

            when (outcome) {
                is MessageDeliveryOutcome.Delivered -> {
                    // The deliverer's outcome.messageId is stored as the item's emailMessageId.
                    dataSource.markOutboxItemDelivered(item.id, messageId, outcome.messageId)
                    // Attachment local staging is no longer needed after a successful delivery.
                    deleteAttachmentFiles(item)
                }

                is MessageDeliveryOutcome.RetryableFailure -> {
                    markItemFailure(item, outcome.reason, isTerminal = false)
                }

                is MessageDeliveryOutcome.AuthFailure -> {
                    // 一旦发生 auth failure，将整个账户暂停处理。
                    dataSource.markAccountOutboxAuthBlocked(account.id, outcome.reason)
                    // return skips the rest of this account's items, while other accounts in the
                    // same flush still run.
                    return
                }

                is MessageDeliveryOutcome.PermanentFailure -> {
                    markItemFailure(item, outcome.reason, isTerminal = true)
                }
            }
        }
    }

    /**
     * Follows the same delivery flow as a chat message but passes no message id. The result tells
     * processAccountBatch whether to continue, and it is false only on an auth failure.
     */
    private suspend fun processControlItem(item: OutboxWorkItem, account: AccountEntity): Boolean {
        val outbound = try {
            makeControlOutboundMessage(item, account)
        } catch (exception: IllegalArgumentException) {
            // An invalid control item becomes terminal at once, and the batch goes on.
            dataSource.markOutboxItemTerminal(item.id, null, exception.message ?: "Invalid control message")
            return true
        }

        val now = Instant.now(clock)
        val outcome = try {
            deliverer.deliver(account, outbound)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            MessageDeliveryOutcome.RetryableFailure(
                item.id,
                outbound.emailMessageId,
                exception.localizedMessage ?: "Delivery failed",
                now
            )
        }

        return when (outcome) {
            is MessageDeliveryOutcome.Delivered -> {
                dataSource.markOutboxItemDelivered(item.id, null, outcome.messageId)
                true
            }

            is MessageDeliveryOutcome.RetryableFailure -> {
                markItemFailure(item, outcome.reason, isTerminal = false)
                true
            }

            is MessageDeliveryOutcome.AuthFailure -> {
                dataSource.markAccountOutboxAuthBlocked(account.id, outcome.reason)
                false
            }

            is MessageDeliveryOutcome.PermanentFailure -> {
                markItemFailure(item, outcome.reason, isTerminal = true)
                true
            }
        }
    }

    /**
     * 将 OutboxWorkItem 转换为用于投递的 OutboundMessage 结构。
     *
     * 复杂点：
     * - 规范化主题（针对频道类型的特殊前缀逻辑）
     * - 校验 Message-ID 与消息体/附件存在性
     * - 保护性校验附件的本地路径/文件名/mime 类型
     */
    private fun makeOutboundMessage(
        item: OutboxWorkItem,
        account: AccountEntity,
        message: MessageEntity,
        conversation: ConversationEntity
    ): OutboundMessage {
        // The Message-ID is trimmed, and a null, empty or all-whitespace id throws.
        // processAccountBatch turns that into a terminal error.
        val emailMessageId = message.emailMessageId?.trim()
        if (emailMessageId.isNullOrEmpty()) {
            throw IllegalArgumentException("Message-ID is required.")
        }

        // A blank body becomes "", so a message with only attachments is still accepted.
        val body = message.body?.takeIf { it.isNotBlank() } ?: ""

        if (body.isBlank() && item.attachments.isEmpty()) {
            throw IllegalArgumentException("Message body or attachment is required.")
        }

        // The context is appended with no separator added here, so body "ok" plus context "\n> hi"
        // gives "ok\n> hi".
        val quotedContext = item.quotedContext?.takeIf { it.isNotEmpty() }
        val payloadBody = if (quotedContext != null) {
            body + quotedContext
        } else {
            body
        }

        // The same trimmed id fills In-Reply-To and is the only References entry. Without a reply,
        // both stay empty.
        val inReplyTo = item.inReplyToEmailMessageId?.trim()?.takeIf { it.isNotEmpty() }

        val attachments = buildList {
            for (snapshot in item.attachments) {
                // One attachment without a local path makes the whole message invalid, and so
                // terminal, instead of sending it without that file.
                val localPath = snapshot.localPath?.takeIf { it.isNotBlank() }
                if (localPath == null) {
                    throw IllegalArgumentException("Attachment local file is missing: ${snapshot.fileName}")
                }

                // Blank names and MIME types fall back to generic defaults instead of failing.
                val fileName = snapshot.fileName.takeIf { it.isNotBlank() } ?: "Attachment"
                val mimeType = snapshot.mimeType.takeIf { it.isNotBlank() } ?: "application/octet-stream"

                this += OutboundAttachment(
                    id = snapshot.id,
                    fileName = fileName,
                    mimeType = mimeType,
                    fileSize = snapshot.fileSize,
                    localPath = localPath
                )
            }
        }

        // outboundDate is the message's own timestamp rather than the send time, so every retry
        // carries the same date.
        return OutboundMessage(
            localMessageId = message.id,
            emailMessageId = emailMessageId,
            outboundDate = message.timestamp,
            from = account.emailAddress,
            to = item.recipientEmails,
            subject = outgoingSubject(conversation),
            textBody = payloadBody,
            attachments = attachments,
            inReplyTo = inReplyTo,
            references = inReplyTo?.let { listOf(it) } ?: emptyList()
        )
    }

    /**
     * A channel gets the prefix plus its title, else its subject, else "Channel". For example,
     * title " [Channel] News " trims to "[Channel] News", loses the prefix to "News", and becomes
     * "[Channel] News". Other types use the trimmed subject or "EmailChat".
     */
    private fun outgoingSubject(conversation: ConversationEntity): String {
        val cachedSubject = conversation.subject?.trim()?.takeIf { it.isNotEmpty() }

        return when (conversation.type) {
            ConversationType.CHANNEL -> {
                val title = conversation.title?.trim()?.takeIf { it.isNotEmpty() }
                val channelName = (title ?: cachedSubject ?: DEFAULT_CHANNEL_NAME)
                    .removePrefix(CHANNEL_SUBJECT_PREFIX)
                    .trim()
                    .ifEmpty { DEFAULT_CHANNEL_NAME }
                CHANNEL_SUBJECT_PREFIX + channelName
            }
            else -> cachedSubject ?: DEFAULT_SUBJECT
        }
    }

    /**
     * Only "subscribe-request" is accepted. Recipients are trimmed and blank ones dropped, and
     * channel metadata is required. Each failed check throws IllegalArgumentException, which
     * processControlItem makes terminal.
     */
    private fun makeControlOutboundMessage(item: OutboxWorkItem, account: AccountEntity): OutboundMessage {
        val type = item.emailChatType?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Control message type is required.")
        if (type != "subscribe-request") {
            throw IllegalArgumentException("Unsupported control message type: $type")
        }

        val recipients = item.recipientEmails.map { it.trim() }.filter { it.isNotEmpty() }
        if (recipients.isEmpty()) {
            throw IllegalArgumentException("At least one recipient is required.")
        }

        val channelMetadata = channelMetadata(item)
            ?: throw IllegalArgumentException("Channel metadata is required.")

        // The Message-ID comes from item.id and createdAt, so every retry of the same control item
        // sends the same id.
        return OutboundMessage(
            localMessageId = item.id,
            emailMessageId = OutboundMessageIdentity.generateMessageId(
                senderEmail = account.emailAddress,
                date = item.createdAt,
                randomId = item.id
            ),
            outboundDate = item.createdAt,
            from = account.emailAddress,
            to = recipients,
            subject = "[Channel] Subscribe request: ${channelMetadata.channelName}",
            textBody = "",
            emailChatType = type,
            channelMetadata = channelMetadata
        )
    }

    /**
     * Returns null when the channel id is absent or toUuidOrNull yields null, and the caller turns
     * that into an error. The name defaults to "Channel", the description to "" and visibility to
     * public.
     */
    private fun channelMetadata(item: OutboxWorkItem): OutboundChannelMetadata? {
        val channelId = item.emailChatChannelId ?: return null
        val id = channelId.toUuidOrNull() ?: return null
        val channelName = item.emailChatChannelName?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_CHANNEL_NAME
        return OutboundChannelMetadata(
            channelId = id,
            channelName = channelName,
            channelDescription = item.emailChatChannelDescription ?: "",
            isPublic = item.emailChatChannelIsPublic ?: true
        )
    }

    /**
     * Blank paths are skipped, and a delete that fails or throws is ignored, so cleanup cannot
     * undo the status already written.
     */
    private fun deleteAttachmentFiles(item: OutboxWorkItem) {
        for (att in item.attachments) {
            val localPath = att.localPath?.takeIf { it.isNotBlank() } ?: continue
            runCatching { File(localPath).delete() }
        }
    }

    /**
     * 在出现失败时标记 item 的失败状态并决定是否安排重试。
     *
     * 说明：
     * - 当 `isTerminal == true` 或者重试次数达到上限时，会把状态设为 terminal，并删除临时附件文件。
     * - 否则会使用指数退避策略为下一次尝试设置 nextAttemptAt。
     */
    private suspend fun markItemFailure(item: OutboxWorkItem, error: String, isTerminal: Boolean) {
        // With a stored retryCount of 3, nextRetry is 4, which is below 5, so a retry is scheduled
        // 120 seconds out. With a stored retryCount of 4, the failure is terminal.
        val nextRetry = item.retryCount + 1
        if (isTerminal || nextRetry >= MAX_RETRIES) {
            dataSource.markOutboxItemTerminal(item.id, item.messageId, error)
            deleteAttachmentFiles(item)
            return
        }

        val delaySeconds = retryDelaySeconds(nextRetry)
        // The backoff is counted from the time of this failure, not from the old nextAttemptAt.
        val nextAttemptAt = Instant.now(clock).plusSeconds(delaySeconds)
        dataSource.scheduleOutboxItemRetry(item.id, item.messageId, nextRetry, nextAttemptAt, error)
    }

    /**
     * 计算下一次重试的等待秒数（指数退避，限制上限）。
     */
    private fun retryDelaySeconds(retryCount: Int): Long {
        // retryCount 1, 2, 3 and 4 give 15, 30, 60 and 120 seconds. The 300-second cap first
        // applies at 6, where 15 × 32 = 480. A count of 0 or below gives exponent 0, so 15
        // seconds.
        val exponent = (retryCount - 1).coerceAtLeast(0)
        val base = BASE_RETRY_DELAY_SECONDS * (1L shl exponent)
        return minOf(base, MAX_RETRY_DELAY_SECONDS)
    }
}
