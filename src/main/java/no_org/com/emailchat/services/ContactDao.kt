/*
 * Room access to the contacts table, with single and batch lookups by email address or id, inserts
 * and name edits.
 */
package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import no_org.com.emailchat.models.ContactEntity

@Dao
interface ContactDao {
    /**
     * LIMIT 1 returns one row if several share an address, and null when none match.
     */
    @Query("SELECT * FROM contacts WHERE emailAddress = :emailAddress LIMIT 1")
    suspend fun getByEmail(emailAddress: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE emailAddress IN (:emailAddresses)")
    suspend fun getByEmails(emailAddresses: List<String>): List<ContactEntity>

    @Query("SELECT * FROM contacts WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): ContactEntity?

    @Query("SELECT * FROM contacts WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<UUID>): List<ContactEntity>

    /**
     * IGNORE leaves an existing row untouched on a key conflict, so neither insert changes a
     * stored contact's names; only updateName does.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsert(contact: ContactEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertAll(contacts: List<ContactEntity>)

    @Query("UPDATE contacts SET firstName = :firstName, lastName = :lastName WHERE id = :id")
    suspend fun updateName(id: UUID, firstName: String?, lastName: String?)
}
