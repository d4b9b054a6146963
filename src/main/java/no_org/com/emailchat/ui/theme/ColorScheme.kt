/*
 * Maps the color constants onto Material 3 light and dark schemes. Any role left unset here keeps
 * the default that lightColorScheme or darkColorScheme supplies, so adding a role overrides that
 * default.
 */
package no_org.com.emailchat.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme

/**
 * In the light scheme, tone-40 accents carry white content, and tone-90 containers carry tone-10
 * to tone-30 content. Background and surface share Neutral99.
 */
val LightColors = lightColorScheme(
	/* Primary */
	primary = Blue40,
	onPrimary = White,
	primaryContainer = Blue90,
	onPrimaryContainer = Blue10,
	inversePrimary = Blue80,

	/* Secondary */
	secondary = Slate40,
	onSecondary = White,
	secondaryContainer = Slate90,
	onSecondaryContainer = Slate20,

	/* Tertiary */
	tertiary = Teal40,
	onTertiary = White,
	tertiaryContainer = Teal90,
	onTertiaryContainer = Teal30,

	/* Background */
	background = Neutral99,
	onBackground = Neutral10,

	/* Surface */
	surface = Neutral99,
	onSurface = Neutral10,
	surfaceVariant = NeutralVariant90,
	onSurfaceVariant = NeutralVariant30,
	surfaceTint = Blue40,
	inverseSurface = Neutral20,
	inverseOnSurface = Neutral95,

	/* Error */
	error = Red40,
	onError = White,
	errorContainer = Red90,
	onErrorContainer = Red20,

	/* Outline */
	outline = NeutralVariant50,
	outlineVariant = NeutralVariant80,
)

/**
 * The dark scheme flips that pairing. Tone-80 accents carry tone-20 or tone-30 content, and
 * containers at tone 30 or 40 carry tone-90 content. Background and surface share Neutral10, and
 * inversePrimary swaps to Blue40.
 */
val DarkColors = darkColorScheme(
	/* Primary */
	primary = Blue80,
	onPrimary = Blue20,
	primaryContainer = Blue30,
	onPrimaryContainer = Blue90,
	inversePrimary = Blue40,

	/* Secondary */
	secondary = Slate80,
	onSecondary = Slate20,
	secondaryContainer = Slate30,
	onSecondaryContainer = Slate90,

	/* Tertiary */
	tertiary = Teal80,
	onTertiary = Teal30,
	tertiaryContainer = Teal40,
	onTertiaryContainer = Teal90,

	/* Background */
	background = Neutral10,
	onBackground = Neutral90,

	/* Surface */
	surface = Neutral10,
	onSurface = Neutral90,
	surfaceVariant = NeutralVariant30,
	onSurfaceVariant = NeutralVariant80,
	surfaceTint = Blue80,
	inverseSurface = Neutral90,
	inverseOnSurface = Neutral20,

	/* Error */
	error = Red80,
	onError = Red20,
	errorContainer = Red40,
	onErrorContainer = Red90,

	/* Outline */
	outline = NeutralVariant60,
	outlineVariant = NeutralVariant30,
)
