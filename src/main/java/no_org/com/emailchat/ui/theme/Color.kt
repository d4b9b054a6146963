/*
 * Defines the raw color constants, grouped into blue, slate, teal, neutral, neutral-variant and
 * red families, each suffixed by a tone number. The Material color schemes and the chat bubble
 * palettes both draw on these.
 */
package no_org.com.emailchat.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is a 0xAARRGGBB long, and the leading FF alpha makes every color fully opaque.
 */
val Blue10 = Color(0xFF001A41)
val Blue20 = Color(0xFF002E69)
val Blue30 = Color(0xFF004494)
val Blue40 = Color(0xFF005AC1)
val Blue50 = Color(0xFF0070F0)
val Blue60 = Color(0xFF3D8BFF)
val Blue70 = Color(0xFF74A9FF)
val Blue80 = Color(0xFFA8C7FF)
val Blue90 = Color(0xFFD7E2FF)
val Blue95 = Color(0xFFECF0FF)

val Slate20 = Color(0xFF263141)
val Slate30 = Color(0xFF3C4758)
val Slate40 = Color(0xFF545F71)
val Slate80 = Color(0xFFBDC7DC)
val Slate90 = Color(0xFFD9E3F8)

val Teal30 = Color(0xFF005140)
val Teal40 = Color(0xFF006B56)
val Teal80 = Color(0xFF54DBB6)
val Teal90 = Color(0xFF74F8D2)

val Neutral10 = Color(0xFF1A1C1E)
val Neutral20 = Color(0xFF2F3133)
val Neutral90 = Color(0xFFE2E2E6)
val Neutral95 = Color(0xFFF0F0F4)
val Neutral99 = Color(0xFFFDFCFF)

val NeutralVariant30 = Color(0xFF42474E)
val NeutralVariant50 = Color(0xFF72777F)
val NeutralVariant60 = Color(0xFF8C9199)
val NeutralVariant80 = Color(0xFFC2C7CF)
val NeutralVariant90 = Color(0xFFDEE3EB)

/**
 * Red20 is listed after Red90 but serves as the on-color for error roles in both schemes.
 */
val Red40 = Color(0xFFBA1A1A)
val Red80 = Color(0xFFFFB4AB)
val Red90 = Color(0xFFFFDAD6)
val Red20 = Color(0xFF690005)

/**
 * White is the on-color for light primary, secondary, tertiary and error roles, and for sent
 * bubbles.
 */
val White = Color(0xFFFFFFFF)
