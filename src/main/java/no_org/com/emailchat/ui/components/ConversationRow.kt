/*
 * Builds the inbox and search list rows in Jetpack Compose. ConversationRowContextMenu does not
 * draw a row itself: it hands the caller's content a Modifier that opens the conversation on tap
 * and opens a four-item dropdown on long press, and each item closes the menu before running its
 * callback. ConversationRow places a fixed-size avatar next to ConversationRowContent, which lays
 * out a title line (name, optional pin and mute icons, timestamp) above a preview line with an
 * optional unread badge. MessageSearchResultRow renders a SearchResult as a clickable list item
 * followed by a divider. The only state is the menu's expanded flag, held separately by each
 * ConversationRowContextMenu instance.
 */
package no_org.com.emailchat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R
import no_org.com.emailchat.models.SearchResult
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.util.formatShortDateTime

/**
 * Wraps an inbox row with a long-press pin/mute/archive/delete menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationRowContextMenu(
    isPinned: Boolean,
    isMuted: Boolean,
    onOpen: () -> Unit,
    onTogglePin: () -> Unit,
    onToggleMute: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // Menu visibility is local to this wrapper, so each row opens and closes its own menu
    // independently.
    var isMenuExpanded by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        // Remembered with no keys, so the same lambda instance is reused on every recomposition.
        // It only writes the local flag, so it can never call an outdated callback.
        val onLongClick = remember { { isMenuExpanded = true } }
        // The content must apply this modifier to its own root. If it does not, neither tap nor
        // long press reaches this wrapper. A tap calls onOpen directly and leaves the menu state
        // untouched.
        content(Modifier.combinedClickable(onClick = onOpen, onLongClick = onLongClick))

        val onDismiss = remember { { isMenuExpanded = false } }
        DropdownMenu(
            expanded = isMenuExpanded,
            onDismissRequest = onDismiss,
        ) {
            // Keyed on onTogglePin, so a new callback from the caller rebuilds the lambda instead
            // of invoking the old one. The menu is closed before the callback runs.
            val onClickPin = remember(onTogglePin) {
                {
                    isMenuExpanded = false
                    onTogglePin()
                }
            }
            // The label follows the current flag. With isPinned true the item reads as unpin, and
            // it still calls the same toggle callback.
            ConversationActionMenuItem(
                label = stringResource(if (isPinned) R.string.action_unpin else R.string.action_pin),
                onClick = onClickPin,
            )

            val onClickMute = remember(onToggleMute) {
                {
                    isMenuExpanded = false
                    onToggleMute()
                }
            }
            ConversationActionMenuItem(
                label = stringResource(if (isMuted) R.string.action_unmute else R.string.action_mute),
                onClick = onClickMute,
            )

            val onClickArchive = remember(onArchive) {
                {
                    isMenuExpanded = false
                    onArchive()
                }
            }
            ConversationActionMenuItem(
                label = stringResource(R.string.action_archive),
                onClick = onClickArchive,
            )

            val onClickDelete = remember(onDelete) {
                {
                    isMenuExpanded = false
                    onDelete()
                }
            }
            // Delete is the only item given the theme's error color. The other three use the
            // default onSurface color.
            ConversationActionMenuItem(
                label = stringResource(R.string.action_delete),
                color = MaterialTheme.colorScheme.error,
                onClick = onClickDelete,
            )
        }
    }
}

/**
 * The default color is evaluated during composition, so it follows the active MaterialTheme
 * wherever the item is shown.
 */
@Composable
private fun ConversationActionMenuItem(
    label: String,
    color: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text(text = label, color = color) },
        onClick = onClick,
    )
}

/**
 * Displays one conversation summary inside the inbox list.
 */
@Composable
fun ConversationRow(
    name: String,
    messagePreview: String,
    timestamp: String,
    unreadCount: Int,
    isPinned: Boolean,
    isMuted: Boolean,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    muteInTitle: Boolean = true,
) {
    val spacing = MaterialTheme.spacing
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        // The avatar has a fixed 50 dp size, so only the text column flexes with the row width.
        Avatar(
            name = name,
            size = 50.dp,
            icon = icon,
        )
        // weight(1f) gives the text column all the width left over after the avatar and the md
        // gap.
        ConversationRowContent(
            name = name,
            messagePreview = messagePreview,
            timestamp = timestamp,
            unreadCount = unreadCount,
            isPinned = isPinned,
            isMuted = isMuted,
            muteInTitle = muteInTitle,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun ConversationRowContent(
    name: String,
    messagePreview: String,
    timestamp: String,
    unreadCount: Int,
    isPinned: Boolean,
    isMuted: Boolean,
    muteInTitle: Boolean,
    modifier: Modifier = Modifier,
) {
    val spacing = MaterialTheme.spacing
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This inner row is weighted, so a long name is ellipsized while the pin icon, mute
            // icon and timestamp keep their natural widths on the right.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // muteInTitle decides where the mute icon goes. When true, it sits right after the
                // name inside the weighted row. When false, the branch further down places it
                // before the timestamp. For a muted row exactly one of the two branches draws it,
                // and neither does when isMuted is false.
                if (isMuted && muteInTitle) {
                    Spacer(Modifier.width(spacing.xs))
                    MuteIcon()
                }
            }
            // The pin is a 14 dp icon turned 45 degrees with no content description. The spacer
            // after it keeps it apart from whatever follows.
            if (isPinned) {
                Icon(
                    imageVector = Icons.Filled.PushPin,
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .rotate(45f),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(spacing.xs))
            }
            // The spacer here comes after the icon, not before it, because the icon sits directly
            // ahead of the timestamp.
            if (isMuted && !muteInTitle) {
                MuteIcon()
                Spacer(Modifier.width(spacing.xs))
            }
            Text(
                text = timestamp,
                color = if (unreadCount > 0 && !isMuted) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The preview may wrap to two lines before it is ellipsized, and it takes all the
            // width the badge leaves free.
            Text(
                text = messagePreview,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The badge appears for any positive count, even when the conversation is muted. A
            // count of zero or below hides both the badge and its spacer.
            if (unreadCount > 0) {
                Spacer(Modifier.width(spacing.sm))
                UnreadBadge(unreadCount)
            }
        }
    }
}

/**
 * Shared by both mute positions so they keep the same 14 dp size and tint.
 */
@Composable
private fun MuteIcon() {
    Icon(
        imageVector = Icons.Filled.NotificationsOff,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Shows one message search match.
 */
@Composable
fun MessageSearchResultRow(
    result: SearchResult,
    onOpen: (SearchResult) -> Unit,
) {
    // Keyed on onOpen and result, so a click always reports the result currently shown instead of
    // one captured in an earlier composition.
    val onClick = remember(onOpen, result) { { onOpen(result) } }
    ListItem(
        headlineContent = { Text(result.conversationTitle) },
        supportingContent = {
            Text(text = result.snippet, maxLines = 2, overflow = TextOverflow.Ellipsis)
        },
        trailingContent = { Text(formatShortDateTime(result.timestamp)) },
        modifier = Modifier.clickable(onClick = onClick),
    )
    // A divider follows every result, including the last one in the list.
    HorizontalDivider()
}
