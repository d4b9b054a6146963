/*
 * Room row in app_users with a random UUID key, defaulting to FREE and NONE plans.
 */
package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "app_users")
data class AppUserEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val userPlan: UserPlan = UserPlan.FREE,
    val creatorPlan: CreatorPlan = CreatorPlan.NONE
)
