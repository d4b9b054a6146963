package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Query
import java.util.UUID

/**
 * Every method here suspends, so they must be called from a coroutine or another suspend function.
 */
@Dao
interface ConversationOptOutDao {
    @Query("DELETE FROM conversation_opt_outs WHERE accountId = :accountId")
    suspend fun deleteAllForAccount(accountId: UUID)
}
