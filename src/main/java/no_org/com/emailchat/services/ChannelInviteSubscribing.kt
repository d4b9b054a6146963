/*
 * Contract for subscribing an account to a channel from an invite.
 */
package no_org.com.emailchat.services

import java.util.UUID

interface ChannelInviteSubscribing {
    suspend fun subscribeToChannel(accountId: UUID, invite: ChannelInviteTarget): SubscribeToChannelResult
}
