/*
 * Shows the info screen for a one-to-one conversation: a header with avatar, name and email,
 * buttons to edit the contact, mute and block, and a shared media grid when there is any. Every
 * value comes from DMInfoViewModel flows collected as Compose state, so the screen recomposes
 * whenever the view model emits. Mute calls the view model at once. Edit and block first set local
 * state that shows a dialog composed after the scrolling column, and the dialogs' callbacks then
 * reach the view model.
 */
package no_org.com.emailchat.ui.views.dminfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.UUID
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.components.Avatar
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.conversation.ConversationSharedMediaSection
import no_org.com.emailchat.ui.views.shared.ConfirmDialog
import no_org.com.emailchat.ui.views.shared.ContactNameEditorDialog
import no_org.com.emailchat.ui.views.shared.ContactNameEditorTarget
import no_org.com.emailchat.viewmodels.DMInfoViewModel

@Composable
fun DMInfoView(
    viewModel: DMInfoViewModel,
    onImageViewerRequested: (UUID) -> Unit = {},
    onFilePreviewRequested: (UUID) -> Unit = {}
) {
    val label by viewModel.contactLabel.collectAsState()
    val contact by viewModel.contact.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val isBlocked by viewModel.isBlocked.collectAsState()
    val sharedMedia by viewModel.sharedMedia.collectAsState()
    // Serves as both dialog switch and payload: null hides the name editor, and a value opens it
    // prefilled with that contact's names.
    var editTarget by remember { mutableStateOf<ContactNameEditorTarget?>(null) }

    var showBlockDialog by remember { mutableStateOf(false) }

    val spacing = MaterialTheme.spacing

    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it rather than framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.md)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Avatar and title both use the label flow, so the header renders before the contact
            // row has loaded; the email line below appears only once contact is non-null.
            Avatar(name = label, size = 80.dp)
            Spacer(modifier = Modifier.height(spacing.sm))
            Text(label, style = MaterialTheme.typography.headlineMedium)
            contact?.let {
                Text(
                    it.emailAddress,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        contact?.let { targetContact ->
            Button(
                onClick = remember(targetContact) {
                    {
                        editTarget = ContactNameEditorTarget(
                            contactId = targetContact.id,
                            emailAddress = targetContact.emailAddress,
                            firstName = targetContact.firstName,
                            lastName = targetContact.lastName
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium
            ) {
                Text(stringResource(R.string.action_edit_contact))
            }
        }
        Button(
            onClick = viewModel::toggleMute,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium
        ) { Text(stringResource(if (isMuted) R.string.action_unmute else R.string.action_mute)) }

        // Unlike mute, blocking is not toggled here; the button only opens a confirmation dialog.
        Button(
            onClick = { showBlockDialog = true },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium
        ) { Text(stringResource(if (isBlocked) R.string.action_unblock else R.string.action_block)) }

        // An empty sharedMedia list composes nothing here, so no empty media header appears.
        if (sharedMedia.isNotEmpty()) {
            ConversationSharedMediaSection(
                attachments = sharedMedia,
                onOpenImage = onImageViewerRequested,
                onOpenFile = onFilePreviewRequested
            )
        }
    }

    // Dismissing clears editTarget, which removes the dialog on the next recomposition.
    editTarget?.let { target ->
        ContactNameEditorDialog(
            target = target,
            onDismiss = { editTarget = null },
            onSave = remember(viewModel, target) {
                { firstName, lastName ->
                    viewModel.updateContactName(target.contactId, firstName, lastName)
                }
            }
        )
    }

    // One dialog serves both directions because every text is chosen from isBlocked: with
    // isBlocked true it shows the unblock title, message and action_unblock button, and with false
    // it shows the block ones.
    if (showBlockDialog) {
        ConfirmDialog(
            title = stringResource(if (isBlocked) R.string.dm_info_unblock_title else R.string.dm_info_block_title),
            message = stringResource(if (isBlocked) R.string.dm_info_unblock_message else R.string.dm_info_block_message),
            confirmText = stringResource(if (isBlocked) R.string.action_unblock else R.string.action_block),
            onConfirm = remember(viewModel) {
                {
                    // Closes the dialog in the same click that confirms, so confirming needs no
                    // separate dismiss.
                    showBlockDialog = false
                    viewModel.toggleBlock()
                }
            },
            onDismiss = { showBlockDialog = false }
        )
    }
}
