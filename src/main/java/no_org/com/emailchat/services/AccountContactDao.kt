/*
 * Room data access for per-account contact links in account_contact, joined with contacts to build
 * display rows. Writes either upsert whole entities or, for address book imports, insert a link
 * only when none exists. Interaction times are updated in place and never create rows.
 */
package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import java.time.Instant
import java.util.UUID

import no_org.com.emailchat.models.AccountContactEntity

@Dao
interface AccountContactDao {
    /**
     * Most recently interacted first. The inner join drops link rows with no matching contact. The
     * column aliases must match the AccountContactRow property names.
     */
    @Query(
        """
        SELECT
            c.id AS id,
            c.emailAddress AS emailAddress,
            c.firstName AS firstName,
            c.lastName AS lastName,
            c.avatarData AS avatarData,
            ac.lastInteractedAt AS lastInteractedAt,
            ac.isFromAddressBook AS isFromAddressBook,
            ac.isBlocked AS isBlocked
        FROM account_contact ac
        INNER JOIN contacts c ON c.id = ac.contactId
        WHERE ac.accountId = :accountId
        ORDER BY ac.lastInteractedAt DESC
        """
    )
    suspend fun contactsForAccount(accountId: UUID): List<AccountContactRow>

    @Upsert
    suspend fun upsert(accountContact: AccountContactEntity)

    @Upsert
    suspend fun upsertAll(accountContacts: List<AccountContactEntity>)

    /**
     * INSERT OR IGNORE leaves a conflicting existing row untouched, so an existing link keeps its
     * blocked flag and interaction time. A new row is marked as from the address book, unblocked,
     * with no interaction yet. Which conflicts cause the ignore depends on the table's keys and
     * unique indexes.
     */
    @Query(
        """
        INSERT OR IGNORE INTO account_contact (
            id, accountId, contactId, isFromAddressBook, isBlocked, lastInteractedAt
        ) VALUES (:id, :accountId, :contactId, 1, 0, NULL)
        """
    )
    suspend fun upsertFromAddressBook(id: UUID, accountId: UUID, contactId: UUID)

    @Query(
        """
        UPDATE account_contact
        SET lastInteractedAt = :lastInteractedAt
        WHERE accountId = :accountId AND contactId = :contactId
        """
    )
    /**
     * Changes nothing when no link exists for this account and contact, so the link must be
     * created first.
     */
    suspend fun updateLastInteractedAt(accountId: UUID, contactId: UUID, lastInteractedAt: Instant)

    @Query(
        """
        UPDATE account_contact
        SET lastInteractedAt = :lastInteractedAt
        WHERE accountId = :accountId AND contactId IN (:contactIds)
        """
    )
    /**
     * An empty contactIds list matches no rows.
     */
    suspend fun updateLastInteractedAtForContacts(
        accountId: UUID,
        contactIds: List<UUID>,
        lastInteractedAt: Instant,
    )

    @Query("SELECT * FROM account_contact WHERE accountId = :accountId AND contactId = :contactId LIMIT 1")
    suspend fun get(accountId: UUID, contactId: UUID): AccountContactEntity?

    @Query("SELECT * FROM account_contact WHERE accountId = :accountId AND contactId IN (:contactIds)")
    suspend fun getForContacts(accountId: UUID, contactIds: List<UUID>): List<AccountContactEntity>

    /**
     * Removes only the link rows; the contacts rows themselves remain.
     */
    @Query("DELETE FROM account_contact WHERE accountId = :accountId")
    suspend fun deleteAllForAccount(accountId: UUID)
}
