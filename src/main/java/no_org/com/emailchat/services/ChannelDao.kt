package no_org.com.emailchat.services

import java.util.UUID

import kotlinx.coroutines.flow.Flow

import no_org.com.emailchat.models.ChannelEntity

/**
 * Writes and lookups suspend, and observation returns a Flow that may emit repeatedly.
 */
interface ChannelDao {
    suspend fun upsert(channel: ChannelEntity)
    suspend fun getById(id: UUID): ChannelEntity?
    fun observeForAccount(accountId: UUID, isArchived: Boolean): Flow<List<ChannelEntity>>
}
