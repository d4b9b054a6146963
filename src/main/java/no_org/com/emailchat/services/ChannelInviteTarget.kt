/*
 * Invite data that identifies a channel, its admin, its name and its visibility.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class ChannelInviteTarget(
    val channelId: UUID,
    val adminEmail: String,
    val channelName: String,
    val isPublic: Boolean,
)
