/*
 * Draws the count in a Material badge coloured from the theme's chat colours, and replaces the
 * badge's semantics with a plural description.
 */
package no_org.com.emailchat.ui.components

import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.theme.chatColors

/**
 * Unread count of a conversation row. Screen readers hear "3 unread" instead of the bare number.
 */
@Composable
fun UnreadBadge(count: Int) {
    // The count is both the plural selector and the format argument, so one and three can pick
    // different wording.
    val description = pluralStringResource(R.plurals.unread_count, count, count)
    // clearAndSetSemantics hides the inner Text's own semantics, so the number is not announced
    // twice.
    Badge(
        modifier = Modifier.clearAndSetSemantics { contentDescription = description },
        containerColor = MaterialTheme.chatColors.unread,
        contentColor = MaterialTheme.chatColors.onUnread,
    ) {
        Text(count.toString())
    }
}
