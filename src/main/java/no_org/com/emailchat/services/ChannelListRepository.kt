/*
 * Exposes an account's channels as a Flow, re-filtering each emitted list by an optional text
 * query.
 */
package no_org.com.emailchat.services

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import no_org.com.emailchat.models.ChannelEntity

class ChannelListRepository(
    private val channelDao: ChannelDao
) {
    /**
     * isArchived selects which stored channels the DAO emits, and query, which may be null, is
     * applied to every new list, so results follow database changes.
     */
    fun observeChannels(
        accountId: UUID,
        query: String? = null,
        isArchived: Boolean = false
    ): Flow<List<ChannelEntity>> =
        channelDao.observeForAccount(accountId, isArchived = isArchived)
            .map { channels -> filterChannelsByQuery(channels, query) }
}
