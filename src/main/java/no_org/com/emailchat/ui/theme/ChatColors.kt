package no_org.com.emailchat.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic color tokens for chat bubbles and email-client-specific UI.
 *
 * Colors here encode **meaning** (this is a sent bubble) rather than visual
 * use (surface, accent).
 */
data class ChatColors(
	val bubbleSent: Color,
	val onBubbleSent: Color,
	val bubbleReceived: Color,
	val onBubbleReceived: Color,
	val unread: Color,
	val onUnread: Color,
)
