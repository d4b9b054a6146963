package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "conversation_opt_outs")
data class ConversationOptOutEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val accountId: UUID,
    val groupId: String,
    val type: ConversationOptOutType,
)
