/*
 * Builds light and dark ChatColors palettes from the shared color constants and exposes them
 * through a composition local. The local defaults to the light palette, and chatColors reads
 * whichever palette the nearest provider supplies.
 */
@file:JvmName("ChatColorsKt")

package no_org.com.emailchat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

val LightChatColors = ChatColors(
	bubbleSent = Blue40,
	onBubbleSent = White,
	bubbleReceived = NeutralVariant90,
	onBubbleReceived = Neutral10,
	unread = Blue40,
	onUnread = White,
)

val DarkChatColors = ChatColors(
	bubbleSent = Blue30,
	onBubbleSent = Blue90,
	bubbleReceived = NeutralVariant30,
	onBubbleReceived = Neutral90,
	unread = Blue80,
	onUnread = Blue20,
)

/**
 * Reads are not tracked one by one, so providing a different palette recomposes everything under
 * the provider.
 */
val LocalChatColors = staticCompositionLocalOf { LightChatColors }

/**
 * Access chat-specific semantic colors from any composable in the theme tree.
 */
val MaterialTheme.chatColors: ChatColors
	@Composable
	@ReadOnlyComposable
	get() = LocalChatColors.current
