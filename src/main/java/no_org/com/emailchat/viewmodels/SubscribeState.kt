/*
 * Models each stage of a subscribe attempt as a sealed set of states.
 */
package no_org.com.emailchat.viewmodels

import java.util.UUID

sealed interface SubscribeState {
    data object Idle : SubscribeState
    data object Subscribing : SubscribeState
    data class Subscribed(val conversationId: UUID) : SubscribeState
    /**
     * Still carries the conversation id, as Subscribed does.
     */
    data class AlreadySubscribed(val conversationId: UUID) : SubscribeState
    data class Error(val message: String) : SubscribeState
}
