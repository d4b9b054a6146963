/*
 * Room DAO for app_users: getCurrent returns some single row with no ordering, or null when the
 * table is empty, and upsert inserts or updates by primary key.
 */
package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import java.util.UUID
import no_org.com.emailchat.models.AppUserEntity

@Dao
interface AppUserDao {
    @Query("SELECT * FROM app_users LIMIT 1")
    suspend fun getCurrent(): AppUserEntity?

    @Query("SELECT * FROM app_users WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): AppUserEntity?

    @Upsert
    suspend fun upsert(user: AppUserEntity)
}
