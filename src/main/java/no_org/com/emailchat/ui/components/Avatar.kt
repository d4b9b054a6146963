/*
 * Draws a circular avatar whose background and content colors come from one of three theme
 * container pairs, chosen by hashing the name. Inside the circle it shows the given icon if one is
 * passed, else the name's first non-blank character in upper case, else a default person icon.
 */
package no_org.com.emailchat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

@Composable
fun Avatar(
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    val colors = MaterialTheme.colorScheme
    val containerColor: Color
    val contentColor: Color
    // The hash reduced modulo 3 picks the color pair, so the same name always gets the same pair
    // and keeps its color across recompositions.
    when (Math.abs(name.hashCode()) % 3) {
        0 -> {
            containerColor = colors.primaryContainer
            contentColor = colors.onPrimaryContainer
        }

        1 -> {
            containerColor = colors.secondaryContainer
            contentColor = colors.onSecondaryContainer
        }

        else -> {
            containerColor = colors.tertiaryContainer
            contentColor = colors.onTertiaryContainer
        }
    }
    // Trimming first keeps leading spaces from becoming the initial. The result is null for an
    // empty or all-whitespace name, which leads to the default icon.
    val initial = name
        .trim()
        .firstOrNull()
        ?.uppercaseChar()

    Box(
        modifier = modifier
            .size(size)
            .background(containerColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // An icon passed by the caller takes priority over the initial.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(size * 0.5f),
                tint = contentColor,
            )
        } else if (initial != null) {
            Text(
                text = initial.toString(),
                color = contentColor,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.Bold,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(size * 0.5f),
                tint = contentColor,
            )
        }
    }
}
