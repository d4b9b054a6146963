/*
 * Builds the conversation screen from the flows of ConversationViewModel and from an
 * AttachmentHandler that holds the staged attachments, a processing flag and pick errors. Rows are
 * shown reversed in a bottom-up LazyColumn, so index 0 is the newest row and higher indices reach
 * older history. Effects tie the screen to the lifecycle (visibility callbacks), to one-off events
 * (opening attachments) and to the scroll position (paging, jumping to a requested message,
 * jumping after a send). Below the list, notices, the reply chip and the staged attachments stack
 * above either the input row or the reason sending is disabled.
 */
package no_org.com.emailchat.ui.views.conversation

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.launch
import no_org.com.emailchat.R
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.MessageType
import no_org.com.emailchat.models.toUuidOrNull
import no_org.com.emailchat.services.ConversationRowSnapshot
import no_org.com.emailchat.services.OutgoingAttachmentRequest
import no_org.com.emailchat.services.ReplyContextSnapshot
import no_org.com.emailchat.ui.components.MessageBubble
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.util.formatShortDateTime
import no_org.com.emailchat.ui.views.media.AttachmentPickerView
import no_org.com.emailchat.ui.views.shared.ErrorState
import no_org.com.emailchat.ui.views.shared.LoadingPlaceholder
import no_org.com.emailchat.viewmodels.AttachmentDownloadUiState
import no_org.com.emailchat.viewmodels.AttachmentHandler
import no_org.com.emailchat.viewmodels.AttachmentOpenEvent
import no_org.com.emailchat.viewmodels.ComposerStagedAttachment
import no_org.com.emailchat.viewmodels.ConversationViewModel

/**
 * One conversation: its messages newest at the bottom (older pages load when scrolled to the
 * top), a long press on a message for reply or delete, retry on a failed message, and the composer
 * with the draft, the reply chip and the staged attachments.
 *
 * The conversation counts as visible while this screen is resumed; [onConversationHidden] follows
 * when it pauses or leaves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationView(
    viewModel: ConversationViewModel,
    conversationType: String,
    conversationId: String,
    scrollToMessageId: String?,
    onConversationVisible: (UUID) -> Unit,
    onConversationHidden: (UUID) -> Unit,
    onBackRequested: () -> Unit,
    onGroupInfoRequested: () -> Unit,
    onSearchRequested: () -> Unit,
    onImageViewerRequested: (UUID) -> Unit,
    onFilePreviewRequested: (UUID) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val draftText by viewModel.draftText.collectAsStateWithLifecycle()
    val replyContext by viewModel.replyContext.collectAsStateWithLifecycle()
    val attachmentStates by viewModel.attachmentStates.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the view model, so a new handler, with a new staging list, is made only when the
    // view model instance changes; the handler is given this screen's coroutine scope.
    val attachmentHandler = remember(viewModel) { AttachmentHandler(context, scope) }
    val stagedAttachments by attachmentHandler.stagedAttachments.collectAsStateWithLifecycle()
    val isProcessing by attachmentHandler.isProcessing.collectAsStateWithLifecycle()
    val pickError by attachmentHandler.pickError.collectAsStateWithLifecycle()
    var showPicker by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The list is laid out bottom-up, so index 0 is the newest message.
    val newestFirst = remember(uiState.rows) { uiState.rows.asReversed() }

    // The id is parsed once per conversationId. A null result turns the visibility reporting off
    // entirely: the observer ignores every event and dispose reports nothing.
    val visibleId = remember(conversationId) { conversationId.toUuidOrNull() }
    // rememberUpdatedState lets the long-lived observer and the dispose block call the caller's
    // latest lambdas without restarting the effect.
    val currentOnVisible by rememberUpdatedState(onConversationVisible)
    val currentOnHidden by rememberUpdatedState(onConversationHidden)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding an observer to a lifecycle that is already resumed delivers the catch-up events,
    // ON_RESUME included, so the conversation is reported visible as soon as the effect starts.
    DisposableEffect(visibleId, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (visibleId != null) {
                when (event) {
                    Lifecycle.Event.ON_RESUME -> currentOnVisible(visibleId)
                    Lifecycle.Event.ON_PAUSE -> currentOnHidden(visibleId)
                    else -> Unit
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving composition, or switching to another id, also reports the conversation
            // hidden, whether or not an ON_PAUSE came first.
            visibleId?.let { currentOnHidden(it) }
        }
    }

    val currentOnImage by rememberUpdatedState(onImageViewerRequested)
    val currentOnFile by rememberUpdatedState(onFilePreviewRequested)
    // The collection runs as long as the same view model is in place; each event is routed by its
    // kind to the image viewer or to the file preview.
    LaunchedEffect(viewModel) {
        viewModel.openAttachmentEvents.collect { event ->
            when (event) {
                is AttachmentOpenEvent.Image -> currentOnImage(event.attachmentId)
                is AttachmentOpenEvent.File -> currentOnFile(event.attachmentId)
            }
        }
    }

    // A message sent from here moves the list to the newest row.
    LaunchedEffect(uiState.appendScrollRequest) {
        // Each new value restarts this effect, and 0 means nothing was requested, so the first
        // composition does not scroll; a change from 0 to 1 moves the list to index 0.
        if (uiState.appendScrollRequest > 0L) listState.scrollToItem(0)
    }

    // The requested message is scrolled to once; older pages are loaded until it is found.
    var scrolledToMessage by rememberSaveable(scrollToMessageId) { mutableStateOf(false) }
    // Reruns whenever newestFirst changes, so a miss loads an older page and the page's arrival
    // triggers the next lookup, until the message is found or history ends. The flag is saved per
    // target, so a configuration change does not jump again.
    LaunchedEffect(scrollToMessageId, newestFirst) {
        // A missing or unparsable id makes the effect end without doing anything.
        val target = scrollToMessageId?.toUuidOrNull() ?: return@LaunchedEffect
        // Waiting for the first load keeps an empty list from being taken as a miss and fetching
        // older pages too early.
        if (scrolledToMessage || uiState.isLoadingInitial) return@LaunchedEffect
        // The index in newestFirst matches the list index because rows come first in that order
        // and the paging spinner sits after them.
        val index = newestFirst.indexOfFirst { it.id == target }
        if (index >= 0) {
            listState.scrollToItem(index)
            scrolledToMessage = true
        } else if (uiState.hasOlderMessages) {
            viewModel.loadOlderMessages()
        }
    }

    // Because the layout is reversed, the highest visible index is the oldest loaded row. With 40
    // items and index 35 visible, 35 >= 40 - 5 holds and paging starts. derivedStateOf recomposes
    // only when this boolean flips, not on every scroll frame.
    val nearOldest by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount > 0 && lastVisible >= info.totalItemsCount - 5
        }
    }
    // rows.size is a key, so if the user is still near the top after a page arrives, the effect
    // reruns and asks for the next page even though nearOldest stayed true.
    LaunchedEffect(nearOldest, uiState.hasOlderMessages, uiState.rows.size) {
        if (nearOldest && uiState.hasOlderMessages) viewModel.loadOlderMessages()
    }
    // The button appears once the first visible index exceeds 3, that is, after the four newest
    // items have scrolled out of view.
    val showScrollToLatest by remember { derivedStateOf { listState.firstVisibleItemIndex > 3 } }

    // Staged attachments are converted at send time. The staging UI is cleared only when the view
    // model reports the message queued, so a send that fails before queueing keeps them.
    val onSend = {
        viewModel.sendMessage(
            attachments = stagedAttachments.map { it.toOutgoingAttachmentRequest() },
            // Sent attachments stay on disk: the outbox reads them from the staging folder.
            onQueued = { attachmentHandler.clearUI() },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = uiState.header?.title ?: stringResource(R.string.conversation_fallback_title),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable(onClick = onGroupInfoRequested),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackRequested) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                },
                actions = {
                    IconButton(onClick = onSearchRequested) {
                        Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.action_search_conversation))
                    }
                    IconButton(onClick = onGroupInfoRequested) {
                        // The description changes with the conversation type through infoTitle.
                        Icon(Icons.Outlined.Info, contentDescription = stringResource(infoTitle(conversationType)))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .imePadding(),
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                val errorMessage = uiState.errorMessage
                // Order matters here. Loading wins, and an error replaces the list only when there
                // are no rows; an error that arrives with rows already loaded keeps the list
                // showing.
                when {
                    uiState.isLoadingInitial -> LoadingPlaceholder()
                    errorMessage != null && uiState.rows.isEmpty() -> ErrorState(errorMessage)
                    uiState.rows.isEmpty() -> Text(
                        text = stringResource(R.string.conversation_empty),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.Center),
                    )
                    else -> LazyColumn(
                        state = listState,
                        reverseLayout = true,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = MaterialTheme.spacing.md, vertical = MaterialTheme.spacing.sm),
                        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.sm),
                    ) {
                        // Keying by message id keeps per-row state, such as an open menu, with its
                        // message when new rows are added at index 0 or older ones at the end.
                        items(newestFirst, key = { it.id }) { row ->
                            MessageRow(
                                row = row,
                                showSender = conversationType != "dm",
                                attachmentStates = attachmentStates,
                                onAttachmentTap = viewModel::onAttachmentTap,
                                onReply = { viewModel.setReplyContext(row) },
                                onDelete = { viewModel.deleteMessage(row) },
                                onRetry = { viewModel.retryMessage(row.id) },
                            )
                        }
                        // The spinner is the last item, so with the reversed layout it shows at
                        // the visual top, above the oldest row.
                        if (uiState.isPaginating) {
                            item {
                                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                }
                // The button animates back to index 0, the newest row.
                if (showScrollToLatest) {
                    SmallFloatingActionButton(
                        onClick = { scope.launch { listState.animateScrollToItem(0) } },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(MaterialTheme.spacing.md),
                    ) {
                        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = stringResource(R.string.action_scroll_to_latest))
                    }
                }
            }

            uiState.sendErrorMessage?.let { ComposerNotice(it) }
            // Only the pick error can be dismissed by tapping it; the send error stays until
            // uiState drops it.
            pickError?.let { ComposerNotice(it, onClick = attachmentHandler::dismissPickError) }
            replyContext?.let { ReplyChip(it, onCancel = viewModel::cancelReply) }
            if (stagedAttachments.isNotEmpty() || isProcessing) {
                StagedAttachments(stagedAttachments, isProcessing, onRemove = attachmentHandler::removeAttachment)
            }
            val header = uiState.header
            // The composer is hidden only once a header says sending is off; while the header is
            // still null, the input row is shown. A missing reason gives an empty notice.
            if (header != null && !header.canSendMessages) {
                ComposerNotice(header.sendDisabledReason.orEmpty())
            } else {
                // Sending needs text or an attachment and no attachment still being processed.
                // isSending only swaps the icon for a spinner and does not disable the button.
                Composer(
                    draftText = draftText,
                    onDraftChange = viewModel::updateDraft,
                    canSend = (draftText.isNotBlank() || stagedAttachments.isNotEmpty()) && !isProcessing,
                    isSending = uiState.isSending,
                    onAttach = { showPicker = true },
                    onSend = onSend,
                )
            }
        }
    }

    // Picked items go straight to the handler, which stages them; the picker closes only through
    // its own dismiss.
    if (showPicker) {
        AttachmentPickerView(
            onAttachmentsPicked = attachmentHandler::handleAttachmentPick,
            onDismiss = { showPicker = false },
        )
    }
}

/**
 * Renders one row. A system message is centered plain text with the built-in fallback when its
 * text is blank, and it has no menu, sender, status or retry. Any other message is aligned by
 * direction and shows its bubble, long-press menu, timestamp, status and retry button.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(
    row: ConversationRowSnapshot,
    showSender: Boolean,
    attachmentStates: Map<UUID, AttachmentDownloadUiState>,
    onAttachmentTap: (UUID) -> Unit,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
) {
    val spacing = MaterialTheme.spacing
    if (row.type == MessageType.SYSTEM) {
        Text(
            text = row.displayText?.takeIf { it.isNotBlank() } ?: stringResource(R.string.system_message_fallback),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = spacing.xs),
        )
        return
    }
    // The menu flag lives per row and stays with the message because the list items are keyed by
    // id.
    var menuOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (row.isOutgoing) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Sender names appear only for incoming messages and only when the caller asks for them,
        // which it does for every type but dm.
        if (showSender && !row.isOutgoing) {
            Text(
                text = row.senderName ?: stringResource(R.string.sender_unknown),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Box {
            // The click handler is empty, so a tap does nothing and only a long press opens the
            // menu. Width is capped at 300 dp so bubbles do not span the screen.
            MessageBubble(
                isSent = row.isOutgoing,
                text = row.displayText,
                linkSpans = row.linkSpans,
                hydrationState = row.hydrationState,
                snapshot = row.replyPreview,
                attachments = row.attachments,
                attachmentStates = attachmentStates,
                onAttachmentTap = onAttachmentTap,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .combinedClickable(onClick = {}, onLongClick = { menuOpen = true }),
            )
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Reply is offered only when the row allows it, while Delete is always there; each
                // item closes the menu before calling back.
                if (row.canReply) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.action_reply)) },
                        onClick = {
                            menuOpen = false
                            onReply()
                        },
                    )
                }
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.action_delete)) },
                    onClick = {
                        menuOpen = false
                        onDelete()
                    },
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = formatShortDateTime(row.timestamp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            val status = row.deliveryStatus
            // Status shows only on outgoing rows that carry one, in the error color when it is
            // FAILED.
            if (row.isOutgoing && status != null) {
                Text(
                    text = stringResource(statusLabel(status)),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (status == MessageStatus.FAILED) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
        // Retry appears only for an outgoing row whose status is FAILED.
        if (row.isOutgoing && row.deliveryStatus == MessageStatus.FAILED) {
            TextButton(onClick = onRetry) {
                Text(stringResource(R.string.action_retry))
            }
        }
    }
}

/**
 * Shows the sender and a one-line snippet of the message being replied to, both truncated with an
 * ellipsis, with a close button that calls onCancel.
 */
@Composable
private fun ReplyChip(
    reply: ReplyContextSnapshot,
    onCancel: () -> Unit,
) {
    val spacing = MaterialTheme.spacing
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(start = spacing.lg, top = spacing.xs, bottom = spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = reply.senderName,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = reply.messageSnippet,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(onClick = onCancel) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_cancel))
            }
        }
    }
}

/**
 * Shows the staged attachments as a horizontally scrolling row of chips, followed by a spinner
 * while the handler is still processing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StagedAttachments(
    attachments: List<ComposerStagedAttachment>,
    isProcessing: Boolean,
    onRemove: (UUID) -> Unit,
) {
    val spacing = MaterialTheme.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = spacing.md),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chip's own click does nothing; only the close icon removes an attachment, by its id.
        // A blank file name shows the default label.
        attachments.forEach { attachment ->
            InputChip(
                selected = false,
                onClick = {},
                label = {
                    Text(
                        text = attachment.fileName.ifBlank { stringResource(R.string.composer_attachment_default) },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 160.dp),
                    )
                },
                trailingIcon = {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = stringResource(R.string.action_remove),
                        modifier = Modifier
                            .size(18.dp)
                            .clickable { onRemove(attachment.id) },
                    )
                },
            )
        }
        if (isProcessing) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(stringResource(R.string.composer_attaching), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Input row with attach, text field and send. The field grows up to five lines, and bottom
 * alignment keeps the two buttons next to its last line as it grows.
 */
@Composable
private fun Composer(
    draftText: String,
    onDraftChange: (String) -> Unit,
    canSend: Boolean,
    isSending: Boolean,
    onAttach: () -> Unit,
    onSend: () -> Unit,
) {
    val spacing = MaterialTheme.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.xs, vertical = spacing.xs),
        verticalAlignment = Alignment.Bottom,
    ) {
        IconButton(onClick = onAttach) {
            Icon(Icons.Filled.AttachFile, contentDescription = stringResource(R.string.attachment_picker_sheet_title))
        }
        OutlinedTextField(
            value = draftText,
            onValueChange = onDraftChange,
            placeholder = { Text(stringResource(R.string.composer_placeholder)) },
            maxLines = 5,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onSend, enabled = canSend) {
            if (isSending) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.action_send))
            }
        }
    }
}

/**
 * Full-width text in the error color. Because clickable is applied before the padding, the padded
 * area also reacts to a tap when onClick is given.
 */
@Composable
private fun ComposerNotice(
    text: String,
    onClick: (() -> Unit)? = null,
) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = MaterialTheme.spacing.lg, vertical = MaterialTheme.spacing.xs),
    )
}

/**
 * The when has no else branch, so a value added to MessageStatus stops this from compiling until
 * it gets a label.
 */
private fun statusLabel(status: MessageStatus): Int = when (status) {
    MessageStatus.QUEUED -> R.string.message_status_queued
    MessageStatus.SENDING -> R.string.message_status_sending
    MessageStatus.SENT -> R.string.message_status_sent
    MessageStatus.DELIVERED -> R.string.message_status_delivered
    MessageStatus.READ -> R.string.message_status_read
    MessageStatus.FAILED -> R.string.message_status_failed
}

/**
 * Any type other than "group" or "channel", "dm" and unknown strings included, gets the
 * direct-message title.
 */
private fun infoTitle(conversationType: String): Int = when (conversationType) {
    "group" -> R.string.group_info_title
    "channel" -> R.string.channel_info_title
    else -> R.string.dm_info_title
}

/** The outbox reads attachments by file path; the staged file is named by a file: URI. */
private fun ComposerStagedAttachment.toOutgoingAttachmentRequest() = OutgoingAttachmentRequest(
    type = type,
    fileName = fileName,
    mimeType = mimeType,
    fileSize = fileSize,
    localPath = runCatching { URI(localUri).path }.getOrNull() ?: localUri,
    thumbnailData = thumbnailData,
)
