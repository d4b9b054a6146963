package no_org.com.emailchat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * The app's theme: light or dark colours and chat colours follow the system setting; shapes and
 * spacing are the same in both.
 */
@Composable
fun EmailChatTheme(content: @Composable () -> Unit) {
	val darkTheme = isSystemInDarkTheme()
	CompositionLocalProvider(
		LocalChatColors provides if (darkTheme) DarkChatColors else LightChatColors,
		LocalSpacing provides Spacing(),
	) {
		MaterialTheme(
			colorScheme = if (darkTheme) DarkColors else LightColors,
			shapes = Shapes,
			content = content,
		)
	}
}
