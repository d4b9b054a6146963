/*
 * Renders one chat message as a rounded, colored bubble. The bubble can hold an optional reply
 * preview chip, body text with clickable URL ranges, image and non-image attachments, and a
 * loading label while the body is not fully hydrated. MessageBubble picks its colors from isSent
 * and dims all of its text whenever hydrationState is not FULL. linkifiedText turns the supplied
 * link spans into an AnnotatedString, and ReplyPreviewChip draws the quoted sender and snippet.
 * Attachment taps and download states pass unchanged to the photo grid and the file list.
 */
package no_org.com.emailchat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R
import no_org.com.emailchat.models.AttachmentType
import no_org.com.emailchat.models.BodyHydrationState
import no_org.com.emailchat.services.AttachmentSummarySnapshot
import no_org.com.emailchat.services.MessageReplyPreviewSnapshot
import no_org.com.emailchat.services.TextLinkSpan
import no_org.com.emailchat.ui.theme.chatColors
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.conversation.MessageFileList
import no_org.com.emailchat.ui.views.conversation.MessagePhotoGrid
import no_org.com.emailchat.viewmodels.AttachmentDownloadUiState
import java.util.UUID

@Composable
fun MessageBubble(
    isSent: Boolean,
    text: String?,
    linkSpans: List<TextLinkSpan>,
    hydrationState: BodyHydrationState,
    snapshot: MessageReplyPreviewSnapshot?,
    attachments: List<AttachmentSummarySnapshot>,
    attachmentStates: Map<UUID, AttachmentDownloadUiState>,
    onAttachmentTap: (UUID) -> Unit,
    modifier: Modifier = Modifier,
) {
    val chatColors = MaterialTheme.chatColors
    val spacing = MaterialTheme.spacing
    val baseShapes = MaterialTheme.shapes
    val bubbleShape = baseShapes.large
    val bubbleColor = if (isSent) chatColors.bubbleSent else chatColors.bubbleReceived
    val baseTextColor = if (isSent) chatColors.onBubbleSent else chatColors.onBubbleReceived
    // Every state other than FULL lowers the text alpha to 0.72. The same color feeds the body,
    // the link styling, the file list and the hydrating label, so they all dim and brighten
    // together.
    val textColor = if (hydrationState != BodyHydrationState.FULL) {
        baseTextColor.copy(alpha = 0.72f)
    } else {
        baseTextColor
    }

    Column(
        modifier = modifier
            .background(bubbleColor, bubbleShape)
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        // The chip is placed first, so the quoted message sits above the body inside the bubble.
        if (snapshot != null) {
            ReplyPreviewChip(snapshot = snapshot, isSent = isSent)
        }

        // A null body becomes an empty string. A null, empty or whitespace-only body then adds no
        // Text at all, and the bubble shows only the chip, the attachments or the label.
        val safeText = text.orEmpty()
        if (safeText.isNotBlank()) {
            // With no spans, plain string Text is used and no AnnotatedString is built.
            if (linkSpans.isEmpty()) {
                Text(
                    text = safeText,
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The remember keys include textColor. When hydration reaches FULL, the color
                // changes from 0.72 alpha to full alpha, so the links are rebuilt in the new
                // color.
                val annotated = remember(safeText, linkSpans, textColor) {
                    safeText.linkifiedText(linkSpans = linkSpans, linkColor = textColor)
                }
                Text(
                    text = annotated,
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        if (attachments.isNotEmpty()) {
            // The two filters split on the same condition, so each attachment lands in exactly one
            // list. IMAGE attachments go to the grid, and every other type goes to the file list.
            // Both lists read one download-state map keyed by attachment UUID.
            val imageAttachments = attachments.filter { it.type == AttachmentType.IMAGE }
            val fileAttachments = attachments.filter { it.type != AttachmentType.IMAGE }
            if (imageAttachments.isNotEmpty()) {
                MessagePhotoGrid(
                    photos = imageAttachments,
                    downloadStates = attachmentStates,
                    onTap = onAttachmentTap,
                )
            }
            if (fileAttachments.isNotEmpty()) {
                MessageFileList(
                    attachments = fileAttachments,
                    attachmentStates = attachmentStates,
                    onAttachmentTap = onAttachmentTap,
                    textColor = textColor,
                )
            }
        }

        // The label appears for every non-FULL state, including when the body text is blank.
        if (hydrationState != BodyHydrationState.FULL) {
            androidx.compose.material3.Text(
                text = stringResource(R.string.message_hydrating),
                color = textColor,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Appends the whole string, then adds one URL link annotation per accepted span. Links use the
 * same color as the surrounding text and differ from it only by the underline.
 */
private fun String.linkifiedText(
    linkSpans: List<TextLinkSpan>,
    linkColor: Color,
): AnnotatedString {
    val linkStyles = TextLinkStyles(
        style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
    )
    return buildAnnotatedString {
        append(this@linkifiedText)
        linkSpans.forEach { span ->
            // Only spans that lie within the text and are non-empty become links.
            if (span.start in indices && span.end in 0..length && span.start < span.end) {
                // Ranges are end-exclusive. For a 10-character text, span 4..10 passes because 4
                // is in 0..9 and 10 is in 0..10. Span 10..12 is dropped because 10 is not a valid
                // start index, and span 5..5 is dropped because its start is not less than its
                // end.
                addLink(
                    LinkAnnotation.Url(
                        url = span.url,
                        styles = linkStyles,
                    ),
                    start = span.start,
                    end = span.end,
                )
            }
        }
    }
}

/**
 * Draws the quoted sender and snippet. On sent bubbles it uses translucent white overlays, and on
 * received bubbles it uses the theme's surface, primary and onSurfaceVariant colors.
 */
@Composable
private fun ReplyPreviewChip(
    snapshot: MessageReplyPreviewSnapshot,
    isSent: Boolean,
) {
    val spacing = MaterialTheme.spacing
    val shapes = MaterialTheme.shapes
    val containerColor = if (isSent) {
        Color.White.copy(alpha = 0.14f)
    } else {
        MaterialTheme.colorScheme.surface.copy(alpha = 0.72f)
    }
    val accentColor = if (isSent) {
        Color.White.copy(alpha = 0.95f)
    } else {
        MaterialTheme.colorScheme.primary
    }
    val snippetColor = if (isSent) {
        Color.White.copy(alpha = 0.82f)
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    val shape: Shape = shapes.medium
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(containerColor, shape)
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // This Spacer is a fixed 3 by 36 dp accent bar to the left of the quoted text, drawn in
        // the sender-name color.
        Spacer(
            modifier = Modifier
                .width(3.dp)
                .height(36.dp)
                .background(accentColor, RoundedCornerShape(2.dp)),
        )
        // The weight gives the text column the remaining row width, so long names and snippets are
        // cut with an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            androidx.compose.material3.Text(
                text = snapshot.senderName,
                color = accentColor,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
            // The snippet is capped at two lines, while the sender name above it is capped at one.
            androidx.compose.material3.Text(
                text = snapshot.messageSnippet,
                color = snippetColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
