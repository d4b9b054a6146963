/*
 * Reports which conversation a channel subscription maps to and whether that conversation already
 * existed.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class SubscribeToChannelResult(
    val conversationId: UUID,
    val alreadyExists: Boolean
)
