/*
 * Shows a list row that can be dragged left to reveal archive and delete buttons behind it, or
 * swiped far enough to ask for deletion. The composable keeps the horizontal offset, the measured
 * row width and a dialog flag in remembered state. The drag handler writes the offset directly,
 * and on release a spring animation settles it closed, open with both buttons shown, or fully
 * off-screen. The delete button and the full swipe only show a confirmation dialog, and onDelete
 * runs only on confirm, while the archive button calls onArchive at once.
 */
package no_org.com.emailchat.ui.views.shared

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import no_org.com.emailchat.R

/**
 * Fraction of the row width a left drag must reach to trigger a full-swipe delete; on a 400 px row
 * that is an offset of -288 px or further.
 */
private const val FULL_SWIPE_DELETE_FRACTION = 0.72f

@Composable
fun SwipeConversationListRow(
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val actionWidth = 92.dp
    // Width of both buttons together, 184 dp in pixels, which is also the offset magnitude of the
    // open resting position.
    val actionsWidthPx = with(density) { (actionWidth * 2).toPx() }
    // Pixel offset of the foreground content: 0 is closed, and negative values slide it left to
    // uncover the buttons.
    val offset = remember { mutableFloatStateOf(0f) }
    // Stays 0 until the first size pass, and the drag-end code treats 0 as unknown and skips the
    // full-swipe branch.
    val rowWidthPx = remember { mutableFloatStateOf(0f) }
    val deleteConfirmationVisible = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()
            .onSizeChanged { size -> rowWidthPx.floatValue = size.width.toFloat() },
    ) {
        // The buttons are right-aligned under the content, so they are uncovered from the right
        // edge as the content slides left.
        Row(
            modifier = Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            SwipeAction(
                text = stringResource(R.string.action_archive),
                isArchive = true,
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                width = actionWidth,
            ) {
                // The close animation is launched without waiting, so onArchive runs at once while
                // the row springs back.
                coroutineScope.launch { animateOffsetTo(offset, 0f) }
                onArchive()
            }
            SwipeAction(
                text = stringResource(R.string.action_delete),
                isArchive = false,
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                width = actionWidth,
            ) {
                // Only opens the dialog; the actual delete waits for the user to confirm.
                coroutineScope.launch { animateOffsetTo(offset, 0f) }
                deleteConfirmationVisible.value = true
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.floatValue.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.surface)
                .pointerInput(actionsWidthPx, rowWidthPx.floatValue) {
                    // Each drag step adds to the offset, clamped between 0 and -max(rowWidth,
                    // actionsWidth), so the content never moves right but can travel far enough to
                    // pass the full-swipe threshold. Each change is consumed so the drag is not
                    // handled twice, and a cancelled drag springs closed.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            coroutineScope.launch {
                                val rowWidth = rowWidthPx.floatValue
                                val fullSwipeDeleteOffset = -rowWidth * FULL_SWIPE_DELETE_FRACTION
                                // A swipe past the threshold slides the row out and asks to delete
                                if (rowWidth > 0f && offset.floatValue <= fullSwipeDeleteOffset) {
                                    // animateOffsetTo suspends until the spring settles, so the
                                    // row is fully slid out before the dialog flag is set.
                                    animateOffsetTo(offset, -rowWidth)
                                    deleteConfirmationVisible.value = true
                                } else {
                                    // Snaps around half the button width: with 184 dp at density 2
                                    // (368 px), a release at -200 px opens to -368, while a
                                    // release at -150 px closes to 0.
                                    animateOffsetTo(
                                        offset,
                                        if (offset.floatValue <= -actionsWidthPx / 2) -actionsWidthPx else 0f,
                                    )
                                }
                            }
                        },
                        onDragCancel = {
                            coroutineScope.launch { animateOffsetTo(offset, 0f) }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            val maxSwipe = -rowWidthPx.floatValue.coerceAtLeast(actionsWidthPx)
                            val target = (offset.floatValue + dragAmount).coerceIn(maxSwipe, 0f)
                            offset.floatValue = target
                        },
                    )
                },
        ) {
            content()
        }
    }

    // On confirm the offset is not reset, so the row stays slid out while onDelete runs;
    // dismissing springs it back closed.
    if (deleteConfirmationVisible.value) {
        ConfirmDialog(
            title = stringResource(R.string.conversation_delete_confirm_title),
            message = stringResource(R.string.conversation_delete_confirm_message),
            confirmText = stringResource(R.string.action_delete),
            onConfirm = {
                deleteConfirmationVisible.value = false
                onDelete()
            },
            onDismiss = {
                deleteConfirmationVisible.value = false
                coroutineScope.launch { animateOffsetTo(offset, 0f) }
            },
        )
    }
}

@Composable
private fun SwipeAction(
    text: String,
    isArchive: Boolean,
    containerColor: Color,
    contentColor: Color,
    width: Dp,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .background(containerColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // No content description is given because the Text below already labels the button.
            Icon(
                if (isArchive) Icons.Default.Archive else Icons.Default.Delete,
                contentDescription = null,
                tint = contentColor,
            )
            Text(text, color = contentColor)
        }
    }
}

/**
 * Starts a new Animatable from the current offset and copies every frame back into the shared
 * state, so the drag handler and the layout read the animated value; returns when the spring
 * settles.
 */
private suspend fun animateOffsetTo(offset: MutableFloatState, target: Float) {
    Animatable(offset.floatValue).animateTo(
        targetValue = target,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 400f),
    ) {
        offset.floatValue = value
    }
}
