/*
 * Room access to the channels table: it upserts channels, looks them up by ID and watches an
 * account's channels.
 */
package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import java.util.UUID

import kotlinx.coroutines.flow.Flow

import no_org.com.emailchat.models.ChannelEntity

@Dao
interface ChannelDao {
    @Upsert
    suspend fun upsert(channel: ChannelEntity)
    @Query("SELECT * FROM channels WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): ChannelEntity?
    @Query(
        "SELECT channels.* FROM channels JOIN conversations ON conversations.channelId = channels.id " +
            "WHERE conversations.accountId = :accountId AND conversations.isArchived = :isArchived " +
            "ORDER BY channels.name COLLATE NOCASE"
    )
    fun observeForAccount(accountId: UUID, isArchived: Boolean): Flow<List<ChannelEntity>>
}
