package no_org.com.emailchat.models

import java.util.UUID

/**
 * Each new instance gets a fresh random id unless one is supplied.
 */
data class AppUserEntity(
    val id: UUID = UUID.randomUUID(),
    val userPlan: UserPlan = UserPlan.FREE,
    val creatorPlan: CreatorPlan = CreatorPlan.NONE
)
