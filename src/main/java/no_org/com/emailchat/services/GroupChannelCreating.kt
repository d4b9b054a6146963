/*
 * Declares suspend operations for creating a group from a subject and member emails, and for
 * creating an admin channel.
 */
package no_org.com.emailchat.services

import java.util.UUID

interface GroupChannelCreating {
    suspend fun createGroup(
        accountId: UUID,
        subject: String,
        memberEmails: List<String>
    ): CreateGroupResult

    suspend fun createAdminChannel(
        accountId: UUID,
        name: String,
        description: String,
        isPublic: Boolean
    ): CreateChannelResult
}
