package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * The unique index on key allows at most one row per key value.
 */
@Entity(tableName = "deleted_message_tombstones", indices = [Index(value = ["key"], unique = true)])
data class DeletedMessageTombstoneEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val key: String,
    val accountId: UUID,
    val messageIdentity: String,
    val createdAt: Instant = Instant.now()
)
