package no_org.com.emailchat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing scale for paddings and gaps, from 4dp up to 32dp.
 */
data class Spacing(
	val xs: Dp = 4.dp,
	val sm: Dp = 8.dp,
	val md: Dp = 12.dp,
	val lg: Dp = 16.dp,
	val xl: Dp = 24.dp,
	val xxl: Dp = 32.dp,
)

val LocalSpacing = staticCompositionLocalOf { Spacing() }

/**
 * Access the spacing scale from any composable in the theme tree.
 */
val MaterialTheme.spacing: Spacing
	@Composable
	@ReadOnlyComposable
	get() = LocalSpacing.current
