/*
 * Shows a modal bottom sheet with two ways to attach content: images through the content picker,
 * or files of any type through the system document picker. Both result callbacks call onDismiss
 * first. They forward the returned URIs to onAttachmentsPicked only when the list is non-empty, so
 * a cancelled pick just closes the sheet. The launchers are registered during composition, before
 * either sheet row can launch them.
 */
package no_org.com.emailchat.ui.views.media

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachmentPickerView(
    onAttachmentsPicked: (List<Uri>) -> Unit,
    onDismiss: () -> Unit
) {
    val sheetState = rememberModalBottomSheetState()

    // GetMultipleContents takes a single MIME type string and returns a possibly empty list of
    // content URIs.
    val photoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        onDismiss()
        // An empty list means the user backed out, so callers never receive an empty attachment
        // list.
        if (uris.isNotEmpty()) onAttachmentsPicked(uris)
    }

    // OpenMultipleDocuments takes an array of MIME types rather than a single string.
    val fileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        onDismiss()
        if (uris.isNotEmpty()) onAttachmentsPicked(uris)
    }

    // Swiping the sheet away or tapping outside it calls onDismiss directly, without calling
    // onAttachmentsPicked.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 32.dp)
        ) {
            Text(
                text     = stringResource(R.string.attachment_picker_sheet_title),
                style    = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
            )
            HorizontalDivider()

            ListItem(
                headlineContent   = { Text(stringResource(R.string.attachment_picker_photo)) },
                supportingContent = { Text(stringResource(R.string.attachment_picker_photos_subtitle)) },
                modifier          = Modifier.clickable { photoLauncher.launch("image/*") }
            )

            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

            ListItem(
                headlineContent   = { Text(stringResource(R.string.attachment_picker_document)) },
                supportingContent = { Text(stringResource(R.string.attachment_picker_files_subtitle)) },
                modifier          = Modifier.clickable {
                    fileLauncher.launch(arrayOf("*/*"))
                }
            )
        }
    }
}
