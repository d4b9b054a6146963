package no_org.com.emailchat.services

import java.util.UUID
import no_org.com.emailchat.models.AppUserEntity

interface AppUserDao {
    /**
     * Nullable: callers must handle there being no current user.
     */
    suspend fun getCurrent(): AppUserEntity?

    suspend fun getById(id: UUID): AppUserEntity?

    suspend fun upsert(user: AppUserEntity)
}
