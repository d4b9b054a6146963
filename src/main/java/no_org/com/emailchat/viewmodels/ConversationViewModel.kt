/*
 * Runs a single conversation screen: it observes a paged snapshot of the conversation, adds link
 * spans to its rows, merges in outgoing rows not yet persisted, and publishes the result as one UI
 * state. Data flows from pageLimit through the provider's page flow and the linkifier into
 * uiState; loadOlderMessages only raises pageLimit, and the next snapshot clears the pagination
 * flag. Sending clears the draft and shows an optimistic row at once, then queues the message and
 * rolls back on failure. Draft text is saved with a debounce, restored once at start-up, and saved
 * immediately when sending or when the model is cleared. Attachment taps either open a file that
 * is already local or download it first, reporting progress in attachmentStates and results
 * through a one-shot event channel.
 */
package no_org.com.emailchat.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import no_org.com.emailchat.R
import no_org.com.emailchat.models.AttachmentType
import no_org.com.emailchat.models.BodyHydrationState
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.MessageType
import no_org.com.emailchat.services.AttachmentResolving
import no_org.com.emailchat.services.AttachmentSummarySnapshot
import no_org.com.emailchat.services.ConversationDeletionSyncing
import no_org.com.emailchat.services.ConversationReadSyncing
import no_org.com.emailchat.services.ConversationRowSnapshot
import no_org.com.emailchat.services.ConversationScreenDataProviding
import no_org.com.emailchat.services.MaterializedAttachment
import no_org.com.emailchat.services.MessageReplyPreviewSnapshot
import no_org.com.emailchat.services.OutboxManagerProtocol
import no_org.com.emailchat.services.OutgoingAttachmentRequest
import no_org.com.emailchat.services.OutgoingMessageRequest
import no_org.com.emailchat.services.ReplyContextSnapshot

/**
 * Without an attachmentResolver, attachment taps do nothing, because onAttachmentTap returns
 * before doing any work.
 */
class ConversationViewModel(
    private val conversationId: UUID,
    private val context: Context,
    private val dataProvider: ConversationScreenDataProviding,
    private val outboxManager: OutboxManagerProtocol,
    private val readSyncer: ConversationReadSyncing,
    private val deletionSyncer: ConversationDeletionSyncing,
    private val attachmentResolver: AttachmentResolving? = null
) : ViewModel() {
    private companion object {
        /**
         * This is both the first row limit and the step added by each loadOlderMessages call, so
         * after two successful calls the limit is 75 + 75 + 75 = 225.
         */
        const val PAGE_SIZE = 75
        const val DRAFT_SAVE_DEBOUNCE_MILLIS = 250L
    }

    /**
     * Each new value restarts the page observation through flatMapLatest, using the larger limit.
     */
    private val pageLimit = MutableStateFlow(PAGE_SIZE)
    private val _uiState = MutableStateFlow(ConversationUiState())
    val uiState = _uiState.asStateFlow()
    private val _draftText = MutableStateFlow("")
    val draftText = _draftText.asStateFlow()
    private val _replyContext = MutableStateFlow<ReplyContextSnapshot?>(null)
    val replyContext = _replyContext.asStateFlow()

    /**
     * An entry exists only for an attachment in the Downloading or Error state, because setting
     * Idle removes the key.
     */
    private val _attachmentStates = MutableStateFlow<Map<UUID, AttachmentDownloadUiState>>(emptyMap())
    val attachmentStates: StateFlow<Map<UUID, AttachmentDownloadUiState>> = _attachmentStates.asStateFlow()

    /**
     * receiveAsFlow hands each event to only one collector, so an open request is consumed once
     * and is not replayed.
     */
    private val _openAttachmentEvents = Channel<AttachmentOpenEvent>(Channel.BUFFERED)
    val openAttachmentEvents: Flow<AttachmentOpenEvent> = _openAttachmentEvents.receiveAsFlow()

    /**
     * Holds the rows from the last snapshot, so the displayed list can be rebuilt whenever pending
     * rows are added or removed between emissions.
     */
    private var latestPersistedRows: List<ConversationRowSnapshot> = emptyList()
    /**
     * Optimistic rows stay here, after the persisted rows, until a persisted row with the same id
     * shows up.
     */
    private var pendingOutgoingRows: List<ConversationRowSnapshot> = emptyList()
    /**
     * Makes sure the conversation is marked read only once, after the first non-null snapshot.
     */
    private var hasMarkedConversationRead = false
    /**
     * Only the latest draft save is kept; persistDraft cancels any earlier job first.
     */
    private var draftSaveJob: Job? = null
    /** Caches linkified bodies between page emissions. */
    private var linkifiedBodyCache: Map<UUID, MessageLinkifier.LinkifiedBody> = emptyMap()

    init {
        observeConversation()
        restoreDraftText()
    }

    fun loadOlderMessages() {
        val current = _uiState.value
        // This guard stops a second request while one page is still loading; the next snapshot in
        // observeConversation sets isPaginating back to false.
        if (!current.hasOlderMessages || current.isPaginating) {
            return
        }
        _uiState.update { it.copy(isPaginating = true) }
        pageLimit.value = pageLimit.value + PAGE_SIZE
    }

    fun updateDraft(text: String) {
        // Skipping identical text avoids scheduling a needless save.
        if (_draftText.value == text) return
        _draftText.value = text
        scheduleDraftSave()
    }

    fun setReplyContext(row: ConversationRowSnapshot) {
        // A row that cannot be replied to is ignored, and the current reply context stays as it
        // is.
        if (!row.canReply) return
        _replyContext.value = ReplyContextSnapshot(
            id = row.id,
            senderName = if (row.isOutgoing) {
                context.getString(R.string.sender_you)
            } else {
                row.senderName ?: context.getString(R.string.sender_unknown)
            },
            messageSnippet = replySnippet(row)
        )
    }

    fun cancelReply() {
        _replyContext.value = null
    }

    /**
     * Only a failure changes state here; the row is not removed locally.
     */
    fun deleteMessage(row: ConversationRowSnapshot) {
        viewModelScope.launch {
            runCatching {
                deletionSyncer.deleteMessage(row.id)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        sendErrorMessage = error.localizedMessage
                            ?: context.getString(R.string.error_delete_message_failed)
                    )
                }
            }
        }
    }

    fun sendMessage(
        attachments: List<OutgoingAttachmentRequest> = emptyList(),
        onQueued: () -> Unit = {}
    ) {
        // A blank draft counts as having no body, so a message made only of attachments is still
        // sent, but an empty, blank draft with no attachments does nothing.
        val body = normalizedDraftText()
        if (body == null && attachments.isEmpty()) {
            return
        }

        // The same id is used for the optimistic row and for localMessageId, so when the persisted
        // row arrives with that id, rowsWithPending drops the pending copy.
        val messageId = UUID.randomUUID()
        val timestamp = Instant.now()
        // The draft and reply context are captured before they are cleared, so a failed queue can
        // restore them.
        val previousDraft = _draftText.value
        val previousReplyContext = _replyContext.value
        val optimisticRow = makeOptimisticOutgoingRow(
            messageId = messageId,
            timestamp = timestamp,
            body = body,
            replyContext = previousReplyContext,
            attachments = attachments
        )
        _draftText.value = ""
        _replyContext.value = null
        // Saves the now-empty draft at once and cancels any debounced save that would have written
        // the old text.
        persistDraft(immediate = true)
        appendPendingOutgoingRow(optimisticRow)

        // appendScrollRequest is a counter that only increases, so each send produces a new value
        // the UI can react to.
        _uiState.update {
            it.copy(
                isSending = true,
                sendErrorMessage = null,
                appendScrollRequest = it.appendScrollRequest + 1
            )
        }

        viewModelScope.launch {
            val queueResult = runCatching {
                dataProvider.createOutgoingMessageAndQueue(
                    OutgoingMessageRequest(
                        conversationId = conversationId,
                        body = body,
                        replyToId = previousReplyContext?.id,
                        attachments = attachments,
                        localMessageId = messageId,
                        createdAt = timestamp
                    )
                )
            }

            queueResult.onSuccess {
                onQueued()
                _uiState.update {
                    it.copy(
                        isSending = false,
                        sendErrorMessage = null
                    )
                }
                // A separate coroutine is used so that a failure in notifyNewItem is swallowed and
                // never touches the send state.
                viewModelScope.launch {
                    runCatching { outboxManager.notifyNewItem() }
                }
            }.onFailure { error ->
                if (_draftText.value.isEmpty() && _replyContext.value == null) {
                    _draftText.value = previousDraft
                    _replyContext.value = previousReplyContext
                    persistDraft(immediate = true)
                }
                // Removes the optimistic row, because no persisted row will ever replace it.
                removePendingOutgoingRow(messageId)
                _uiState.update {
                    it.copy(
                        isSending = false,
                        sendErrorMessage = error.localizedMessage
                            ?: context.getString(R.string.error_smtp_send)
                    )
                }
            }
        }
    }

    fun onAttachmentTap(attachmentId: UUID) {
        val resolver = attachmentResolver ?: return
        val currentState = _attachmentStates.value[attachmentId]
        // A tap while the file is downloading is ignored, which prevents parallel downloads of the
        // same attachment; a tap in the Error state retries.
        if (currentState is AttachmentDownloadUiState.Downloading) return

        viewModelScope.launch {
            // Fast path: already materialized locally
            val syncResult = runCatching { resolver.materializedSync(attachmentId) }.getOrNull()
            if (syncResult != null) {
                emitOpen(syncResult)
                return@launch
            }

            // Slow path: download first
            updateAttachmentState(attachmentId, AttachmentDownloadUiState.Downloading)
            runCatching { resolver.getOrDownload(attachmentId) }
                .onSuccess { result ->
                    updateAttachmentState(attachmentId, AttachmentDownloadUiState.Idle)
                    emitOpen(result)
                }
                .onFailure { error ->
                    val msg = error.localizedMessage
                        ?: context.getString(R.string.error_download_failed)
                    updateAttachmentState(
                        attachmentId,
                        AttachmentDownloadUiState.Error(msg)
                    )
                }
        }
    }

    private fun emitOpen(result: MaterializedAttachment) {
        // The result of trySend is not checked, so if the buffer is full the open event is simply
        // dropped.
        _openAttachmentEvents.trySend(
            if (result.type == AttachmentType.IMAGE) {
                AttachmentOpenEvent.Image(result.attachmentId)
            } else {
                AttachmentOpenEvent.File(result.attachmentId)
            }
        )
    }

    private fun updateAttachmentState(id: UUID, state: AttachmentDownloadUiState) {
        _attachmentStates.update { current ->
            if (state is AttachmentDownloadUiState.Idle) current - id
            else current + (id to state)
        }
    }

    fun retryMessage(messageId: UUID) {
        // The old error is cleared before the retry starts, so a later error message comes only
        // from this retry.
        _uiState.update { it.copy(sendErrorMessage = null) }
        viewModelScope.launch {
            runCatching { outboxManager.retryMessage(messageId) }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            sendErrorMessage = error.localizedMessage
                                ?: context.getString(R.string.error_retry_message_failed)
                        )
                    }
                }
        }
    }

    override fun onCleared() {
        // Any pending debounced save is cancelled and the current draft is written right away
        // instead.
        draftSaveJob?.cancel()
        persistDraft(immediate = true)
        super.onCleared()
    }

    private fun appendPendingOutgoingRow(row: ConversationRowSnapshot) {
        // Any row with the same id is replaced, and the new row goes to the end of the list.
        pendingOutgoingRows = (pendingOutgoingRows.filterNot { it.id == row.id }) + row
        _uiState.update { it.copy(rows = rowsWithPending(latestPersistedRows)) }
    }

    private fun removePendingOutgoingRow(messageId: UUID) {
        pendingOutgoingRows = pendingOutgoingRows.filterNot { it.id == messageId }
        _uiState.update { it.copy(rows = rowsWithPending(latestPersistedRows)) }
    }

    /**
     * Merges persisted rows with pending outgoing rows, dropping pending rows
     * that have since been persisted.
     */
    private fun rowsWithPending(persistedRows: List<ConversationRowSnapshot>): List<ConversationRowSnapshot> {
        if (pendingOutgoingRows.isEmpty()) {
            return persistedRows
        }

        // Collects the persisted ids so each pending row can be checked against them in one pass.
        val persistedIds = persistedRows.mapTo(LinkedHashSet()) { it.id }
        // This pruning is permanent: if pending is [A] and the persisted rows now include A,
        // pending becomes empty and only the persisted list is returned.
        pendingOutgoingRows = pendingOutgoingRows.filterNot { it.id in persistedIds }
        return if (pendingOutgoingRows.isEmpty()) persistedRows else persistedRows + pendingOutgoingRows
    }

    private fun makeOptimisticOutgoingRow(
        messageId: UUID,
        timestamp: Instant,
        body: String?,
        replyContext: ReplyContextSnapshot?,
        attachments: List<OutgoingAttachmentRequest>
    ): ConversationRowSnapshot {
        // Any attachment makes the row MEDIA, even when it also has a text body.
        val messageType = if (attachments.isEmpty()) MessageType.TEXT else MessageType.MEDIA
        return ConversationRowSnapshot(
            id = messageId,
            type = messageType,
            displayText = body,
            isOutgoing = true,
            senderName = null,
            timestamp = timestamp,
            deliveryStatus = MessageStatus.QUEUED,
            hydrationState = BodyHydrationState.FULL,
            attachments = attachments.map { request ->
                toOptimisticAttachmentSummary(request, messageId)
            },
            replyPreview = replyContext?.let { preview ->
                MessageReplyPreviewSnapshot(
                    messageId = preview.id,
                    senderName = preview.senderName,
                    messageSnippet = preview.messageSnippet
                )
            },
            canReply = true,
            linkSpans = if (messageType == MessageType.TEXT) {
                MessageLinkifier.detect(body ?: "")
            } else {
                emptyList()
            }
        )
    }

    private fun observeConversation() {
        // flatMapLatest cancels the observation for the old limit whenever pageLimit changes.
        pageLimit
            .flatMapLatest { limit ->
                dataProvider.observeConversationPage(conversationId, limit)
            }
            .map { snapshot ->
                snapshot?.let { s ->
                    val (linkedRows, newCache) = MessageLinkifier.linkifyRows(
                        rows = s.rows,
                        cache = linkifiedBodyCache
                    )
                    linkifiedBodyCache = newCache
                    s.copy(rows = linkedRows)
                }
            }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .onEach { snapshot ->
                if (snapshot == null) {
                    // A null snapshot means the conversation was not found; rows and pending rows
                    // are cleared, and only the scroll counter is carried over.
                    latestPersistedRows = emptyList()
                    pendingOutgoingRows = emptyList()
                    _uiState.value = ConversationUiState(
                        isLoadingInitial = false,
                        errorMessage = context.getString(R.string.error_conversation_not_found),
                        appendScrollRequest = _uiState.value.appendScrollRequest
                    )
                    return@onEach
                }

                // This must be set before rowsWithPending runs, so that later pending-row changes
                // merge against the same list.
                latestPersistedRows = snapshot.rows
                val currentStateBeforeSnapshot = _uiState.value
                // The state is rebuilt from scratch, which clears isPaginating and errorMessage
                // but keeps the send flags and the scroll counter.
                _uiState.value = ConversationUiState(
                    header = snapshot.header,
                    rows = rowsWithPending(snapshot.rows),
                    isLoadingInitial = false,
                    isPaginating = false,
                    hasOlderMessages = snapshot.hasOlderMessages,
                    isSending = currentStateBeforeSnapshot.isSending,
                    sendErrorMessage = currentStateBeforeSnapshot.sendErrorMessage,
                    appendScrollRequest = currentStateBeforeSnapshot.appendScrollRequest
                )

                if (!hasMarkedConversationRead) {
                    hasMarkedConversationRead = true
                    markAsRead()
                }
            }
            .catch { error ->
                val currentState = _uiState.value
                // Once catch runs, the collection has finished, so no further snapshots arrive
                // after this error state is shown.
                _uiState.value = ConversationUiState(
                    isLoadingInitial = false,
                    isPaginating = false,
                    errorMessage = error.localizedMessage
                        ?: context.getString(R.string.error_load_conversation_failed),
                    appendScrollRequest = currentState.appendScrollRequest
                )
            }
            .launchIn(viewModelScope)
    }

    private fun restoreDraftText() {
        viewModelScope.launch {
            // A failure or a null draft both become an empty string.
            val persistedDraftText = runCatching {
                dataProvider.conversationDraftText(conversationId)
            }.getOrNull().orEmpty()
            // Text the user typed before the load finished takes priority over the stored draft.
            if (_draftText.value.isEmpty()) {
                _draftText.value = persistedDraftText
            }
        }
    }

    private fun scheduleDraftSave() {
        persistDraft(immediate = false)
    }

    private fun persistDraft(immediate: Boolean) {
        draftSaveJob?.cancel()
        // The text is captured now, before the delay, so the save writes the draft as it was at
        // scheduling time.
        val draftToPersist = normalizedDraftText()
        draftSaveJob = viewModelScope.launch {
            // With debouncing, typing "a" and then "ab" within 250 ms cancels the first job, so
            // only "ab" is saved.
            if (!immediate) {
                delay(DRAFT_SAVE_DEBOUNCE_MILLIS)
            }
            runCatching {
                // Save failures are ignored.
                dataProvider.updateConversationDraft(conversationId, draftToPersist)
            }
        }
    }

    private fun normalizedDraftText(): String? {
        val draft = _draftText.value
        // Whitespace-only drafts become null, so they are neither sent nor saved as text.
        return draft.takeUnless { it.isBlank() }
    }

    private fun markAsRead() {
        viewModelScope.launch {
            // Each call has its own runCatching, so the remote read sync still runs when the local
            // mark fails.
            runCatching { dataProvider.markConversationRead(conversationId) }
            runCatching { readSyncer.syncConversationRead(conversationId) }
        }
    }

    /**
     * Maps the row for reply-preview display.
     *
     * Fallback precedence: displayText → Type-specific phrases.
     */
    private fun replySnippet(row: ConversationRowSnapshot): String {
        val text = row.displayText?.trim().orEmpty()
        if (text.isNotEmpty()) return text

        return when (row.type) {
            MessageType.TEXT   -> context.getString(R.string.snippet_message)
            // A media row uses the first attachment's file name if it is not blank, and otherwise
            // falls back to the generic attachment phrase.
            MessageType.MEDIA  -> row.attachments.firstOrNull()?.fileName
                ?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.snippet_attachment)
            MessageType.VOICE  -> context.getString(R.string.snippet_voice_message)
            MessageType.SYSTEM -> context.getString(R.string.snippet_system_message)
        }
    }

    private fun toOptimisticAttachmentSummary(
        request: OutgoingAttachmentRequest,
        messageId: UUID
    ): AttachmentSummarySnapshot {
        return AttachmentSummarySnapshot(
            id = UUID.randomUUID(),
            type = request.type,
            fileName = request.fileName.ifBlank { context.getString(R.string.snippet_attachment) },
            mimeType = request.mimeType.ifBlank { "application/octet-stream" },
            fileSize = request.fileSize,
            isDownloaded = true,
            localPath = request.localPath,
            thumbnailData = request.thumbnailData,
            messageId = messageId
        )
    }
}
