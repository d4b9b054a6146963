/*
 * Describes a channel by UUID, name, description and whether it is public.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class OutboundChannelMetadata(
    val channelId: UUID,
    val channelName: String,
    val channelDescription: String,
    val isPublic: Boolean,
)
