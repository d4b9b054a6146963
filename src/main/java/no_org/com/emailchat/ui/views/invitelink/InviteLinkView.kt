package no_org.com.emailchat.ui.views.invitelink

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.theme.spacing

/**
 * Shows the invite link for a channel and lets the user copy or share it.
 *
 * @param link the invite link, or null when none is available
 * @param channelName display name for the copy
 * @param onDone called when the user taps the done button
 */
@Composable
fun InviteLinkView(link: String?, channelName: String?, onDone: () -> Unit) {
    val context = LocalContext.current
    // Trimming and treating a blank link as null means "  abc " is shown, copied and shared as
    // "abc", and a whitespace-only link counts as unavailable.
    val normalizedLink = link?.trim()?.takeIf(String::isNotEmpty)
    // A null or whitespace-only channel name falls back to the unnamed-channel string.
    val subject = channelName?.trim()?.takeIf(String::isNotEmpty)
        ?: stringResource(R.string.subscribe_unnamed_channel)
    // Resolved here rather than in the click handlers because stringResource is composable and
    // cannot be called inside onClick lambdas.
    val clipboardLabel = stringResource(R.string.invite_link_clipboard_label)
    val shareSheetTitle = stringResource(R.string.invite_link_share_sheet_title)
    val spacing = MaterialTheme.spacing
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.lg),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.invite_link_title),
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = stringResource(R.string.invite_link_share_prompt_format, subject),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Copy and share are only offered here, so the helpers below always receive a non-empty
        // link.
        if (normalizedLink == null) {
            Text(
                text = stringResource(R.string.invite_link_unavailable),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error
            )
        } else {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 2.dp
            ) {
                Text(
                    text = normalizedLink,
                    modifier = Modifier.padding(spacing.md),
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace
                )
            }
            Button(
                onClick = { copyInviteLink(context, normalizedLink, clipboardLabel) },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium
            ) {
                Text(stringResource(R.string.action_copy_link))
            }
            OutlinedButton(
                onClick = { shareInviteLink(context, normalizedLink, shareSheetTitle) },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium
            ) {
                Text(stringResource(R.string.action_share_link))
            }
        }
        // The weighted spacer takes the leftover height, which pins the done button to the bottom
        // of the screen.
        Spacer(modifier = Modifier.weight(1f))
        OutlinedButton(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium
        ) {
            Text(stringResource(R.string.action_done))
        }
    }
}

private fun copyInviteLink(context: Context, link: String, label: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, link))
}

private fun shareInviteLink(context: Context, link: String, chooserTitle: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        // A plain-text MIME type lets any app that accepts shared text appear in the chooser.
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, link)
    }
    // Wrapping the intent in a chooser shows the app picker each time instead of reusing a default
    // app.
    context.startActivity(Intent.createChooser(intent, chooserTitle))
}
