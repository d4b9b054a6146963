package no_org.com.emailchat.ui.views.conversation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.services.AttachmentSummarySnapshot

/** The tabs of [ConversationSharedMediaSection]; the ordinal is the tab index. */
enum class SharedMediaTab {
    PHOTOS,
    FILES,
}

/** Label of the photos tab with its count. */
@Composable
fun TabLabelPhotos(list: List<AttachmentSummarySnapshot>) {
    Text(stringResource(R.string.shared_media_photos_tab_format, list.size))
}

/** Label of the files tab with its count. */
@Composable
fun TabLabelFiles(list: List<AttachmentSummarySnapshot>) {
    Text(stringResource(R.string.shared_media_files_tab_format, list.size))
}
