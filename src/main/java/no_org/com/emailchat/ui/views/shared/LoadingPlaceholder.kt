/*
 * Shows a spinner centred across the full width, with xxl vertical padding so it sits where list
 * content would start.
 */
package no_org.com.emailchat.ui.views.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import no_org.com.emailchat.ui.theme.spacing

/**
 * A centred progress spinner shown while a list has nothing loaded yet.
 */
@Composable
fun LoadingPlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MaterialTheme.spacing.xxl),
        contentAlignment = Alignment.Center,
    ) {
        // Uses the indicator's default colour and size.
        CircularProgressIndicator()
    }
}
