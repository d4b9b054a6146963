package no_org.com.emailchat.services.exchange

import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.BodyHydrationDescriptor
import no_org.com.emailchat.models.BodyHydrationState
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.services.MessageDao

/**
 * Real [ExchangeBodyHydratorApi]: fetches full bodies for Exchange rows whose body was deferred.
 *
 * ## Algorithm
 *
 * - Load the still-unhydrated notification-pull candidates via
 *   `getUnhydratedNotificationCandidates` with an [Instant.EPOCH] floor, bounded by `limit`, and
 *   keep only the candidates carrying a `BodyHydrationDescriptor.Ews`.
 * - Chunk into groups of [BATCH_SIZE]. For each chunk, call [EwsClientApi.getItems]. Each chunk
 *   runs inside `runCatching`: a chunk that fails is skipped and the remaining chunks still run.
 * - The match-back key is the returned item's `itemId.id`, i.e. the item id proper, not the
 *   change key.
 * - Per item: [ExchangeMessageMapperApi.toHydrated] maps the full body, and the row is updated via
 *   [MessageDao.upsert]. `body` takes `bodyText ?: bodyHtml` (the item may carry only HTML);
 *   `bodyHydrationState` flips to `FULL`.
 * - Returns the number of rows updated across all chunks.
 */
class ExchangeBodyHydrator(
    private val ewsClient: EwsClientApi,
    private val mapper: ExchangeMessageMapperApi,
    private val messageDao: MessageDao,
) : ExchangeBodyHydratorApi {

    override suspend fun hydratePending(account: AccountEntity, credential: String, limit: Int): Int {
        val candidates = messageDao.getUnhydratedNotificationCandidates(
            accountId = account.id,
            since = Instant.EPOCH,
            limit = limit,
        )
        // Rows whose descriptor is missing or not Ews are dropped here, so they are neither
        // fetched, written nor counted.
        val pending = candidates.mapNotNull { entity ->
            val descriptor = entity.bodyHydrationDescriptor as? BodyHydrationDescriptor.Ews ?: return@mapNotNull null
            PendingHydration(entity, EwsItemIdentifier(descriptor.itemId, descriptor.changeKey))
        }
        // With nothing pending, return before any EWS call.
        if (pending.isEmpty()) return 0

        // Keyed by item id alone, so a returned item still matches when its change key differs
        // from the one requested. Duplicate ids keep the last row.
        val liveByItemId = pending.associateBy { it.itemId.id }
        var hydrated = 0
        // For example, limit 120 gives chunks of 50, 50 and 20.
        pending.chunked(BATCH_SIZE).forEach { chunk ->
            runCatching {
                val items = ewsClient.getItems(
                    account, credential,
                    chunk.map { it.itemId },
                    true, false,
                )
                // Rows are upserted and counted one by one, so if a chunk fails midway, the rows
                // already written stay written and counted.
                items.forEach { item ->
                    val live = liveByItemId[item.itemId.id] ?: return@forEach
                    val mapped = mapper.toHydrated(item, account)
                    val updated = live.message.copy(
                        body = mapped.bodyText ?: mapped.bodyHtml,
                        bodyHydrationState = BodyHydrationState.FULL,
                    )
                    messageDao.upsert(updated)
                    hydrated++
                }
            }.onFailure { if (it is CancellationException) throw it }
        }
        return hydrated
    }

    private data class PendingHydration(val message: MessageEntity, val itemId: EwsItemIdentifier)

    companion object {
        private const val BATCH_SIZE = 50 // Items requested per GetItem call.
    }
}
