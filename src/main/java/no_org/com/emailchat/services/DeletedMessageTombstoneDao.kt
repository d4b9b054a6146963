/*
 * Room access to per-account tombstones for deleted messages: inserting records them, the lookup
 * reports which of the given identities are tombstoned, and the purge clears an account's
 * tombstones.
 */
package no_org.com.emailchat.services

import java.util.UUID

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import no_org.com.emailchat.models.DeletedMessageTombstoneEntity

@Dao
interface DeletedMessageTombstoneDao {
    /**
     * IGNORE keeps the existing row when a key conflicts, so inserting a tombstone a second time
     * does nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(tombstones: List<DeletedMessageTombstoneEntity>)

    @Query(
        """
        SELECT messageIdentity
        FROM deleted_message_tombstones
        WHERE accountId = :accountId
          AND messageIdentity IN (:messageIdentities)
        """,
    )
    suspend fun suppressedMessageIdentities(
        accountId: UUID,
        messageIdentities: List<String>,
    ): List<String>

    @Query("DELETE FROM deleted_message_tombstones WHERE accountId = :accountId")
    suspend fun deleteAllForAccount(accountId: UUID)
}
