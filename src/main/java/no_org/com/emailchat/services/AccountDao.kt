/*
 * Room data access for stored accounts, offering both one-shot reads and Flow-observed queries.
 * The active selection lives in the isActive column. clearActiveAccountSelection resets every
 * active row, after which one account can be marked active through updateAccount. The
 * active-account queries return a single row via LIMIT 1.
 */
package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.flow.Flow

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.AccountSyncState
import no_org.com.emailchat.models.ProviderType

@Dao
interface AccountDao {
    @Query("SELECT * FROM accounts ORDER BY emailAddress ASC")
    fun observeAllAccounts(): Flow<List<AccountEntity>>

    @Query("SELECT * FROM accounts ORDER BY emailAddress ASC")
    suspend fun getAccounts(): List<AccountEntity>

    /**
     * Results come in no guaranteed order, and ids with no matching row are simply absent.
     */
    @Query("SELECT * FROM accounts WHERE id IN (:accountIds)")
    suspend fun getAccountsByIds(accountIds: List<UUID>): List<AccountEntity>

    @Query("SELECT * FROM accounts WHERE id = :accountId LIMIT 1")
    suspend fun getAccountById(accountId: UUID): AccountEntity?

    @Query("SELECT * FROM accounts WHERE id = :accountId LIMIT 1")
    fun observeAccountById(accountId: UUID): Flow<AccountEntity?>

    @Insert
    suspend fun insertAccount(account: AccountEntity)

    @Update
    suspend fun updateAccount(account: AccountEntity)

    /**
     * If several rows are active, LIMIT 1 returns one of them with no defined order.
     */
    @Query("SELECT * FROM accounts WHERE isActive = 1 LIMIT 1")
    suspend fun getActiveAccount(): AccountEntity?

    @Query("SELECT * FROM accounts WHERE isActive = 1 LIMIT 1")
    fun observeActiveAccount(): Flow<AccountEntity?>

    @Query("UPDATE accounts SET isActive = 0 WHERE isActive = 1")
    suspend fun clearActiveAccountSelection()

    /**
     * Writes only these two columns, unlike updateAccount, which writes the whole entity.
     */
    @Query("UPDATE accounts SET syncState = :syncState, lastSyncDate = :lastSyncDate WHERE id = :accountId")
    suspend fun updateSyncState(accountId: UUID, syncState: AccountSyncState, lastSyncDate: Instant?)

    @Query("DELETE FROM accounts WHERE id = :accountId")
    suspend fun deleteAccount(accountId: UUID)

    @Query("SELECT * FROM accounts WHERE emailAddress = :emailAddress COLLATE NOCASE LIMIT 1")
    suspend fun getAccountByEmail(emailAddress: String): AccountEntity?

    @Query(
        "SELECT * FROM accounts WHERE emailAddress = :emailAddress COLLATE NOCASE " +
            "AND providerType = :providerType LIMIT 1",
    )
    suspend fun getAccountByEmailAndProvider(
        emailAddress: String,
        providerType: ProviderType,
    ): AccountEntity?
}
