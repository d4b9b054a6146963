/*
 * Lazy-list item content that draws the shared-media section from the current attachment
 * snapshots, passing both open callbacks through unchanged.
 */
package no_org.com.emailchat.ui.views.channelinfo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import java.util.UUID
import no_org.com.emailchat.services.AttachmentSummarySnapshot
import no_org.com.emailchat.ui.views.conversation.ConversationSharedMediaSection

internal class SharedMediaItemContent(
    private val onOpenImageViewer: (UUID) -> Unit,
    private val onOpenFilePreview: (UUID) -> Unit,
    private val sharedMediaState: State<List<AttachmentSummarySnapshot>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading sharedMediaState.value during composition makes this item recompose whenever the
        // snapshot list changes.
        ConversationSharedMediaSection(
            sharedMediaState.value,
            onOpenImageViewer,
            onOpenFilePreview,
        )
    }
}
