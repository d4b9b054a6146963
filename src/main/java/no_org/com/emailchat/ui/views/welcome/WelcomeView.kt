/*
 * Draws an entry screen as a centered column: a large character, the app name, a subtitle, and a
 * full-width button that calls onContinue. Two weighted spacers share the leftover height, so the
 * text block sits mid-screen and the button stays at the bottom.
 */
package no_org.com.emailchat.ui.views.welcome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource

import no_org.com.emailchat.R
import no_org.com.emailchat.ui.theme.spacing

@Composable
fun WelcomeView(onContinue: () -> Unit) {
    // Read once here so that every padding and gap below uses the same theme-provided scale.
    val spacing = MaterialTheme.spacing

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This spacer and the one above the button both have weight 1f, so they split the free
        // height evenly and keep the text block centered between the top and the button.
        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = "\uD83D\uDCAC",
            fontSize = 80.sp,
            modifier = Modifier.padding(bottom = spacing.lg)
        )

        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(spacing.sm))

        // Horizontal xxl padding keeps wrapped subtitle lines away from the edges, and centered
        // alignment applies to each wrapped line.
        Text(
            text = stringResource(R.string.welcome_subtitle),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = spacing.xxl)
        )

        Spacer(modifier = Modifier.weight(1f))

        // fillMaxWidth comes before the paddings, so the button takes the full width and is then
        // inset by xxl at the sides and bottom.
        Button(
            onClick = onContinue,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.xxl)
                .padding(bottom = spacing.xxl)
        ) {
            Text(
                text = stringResource(R.string.welcome_get_started_button),
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * The preview passes a no-op callback, so tapping the button does nothing.
 */
@Preview
@Composable
private fun WelcomeViewPreview() {
    WelcomeView(onContinue = {})
}
