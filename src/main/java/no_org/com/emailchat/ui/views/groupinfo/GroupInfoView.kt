/*
 * Builds the group info screen as one LazyColumn: header items from infoScreenHeaderItems, a
 * participants section, then shared media, with the rename and leave dialogs composed beside it.
 * State arrives from GroupInfoViewModel flows collected as Compose state, and local flags record
 * which dialog is open and whether an invite was asked for. Two LaunchedEffects turn view model
 * state into navigation. A non-null token after an invite request goes to
 * onGenerateInviteRequested, and hasLeft turning true calls onBackRequested.
 */
package no_org.com.emailchat.ui.views.groupinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.UUID
import no_org.com.emailchat.R
import no_org.com.emailchat.services.ContactName
import no_org.com.emailchat.ui.components.Avatar
import no_org.com.emailchat.ui.components.SectionHeader
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.conversation.ConversationSharedMediaSection
import no_org.com.emailchat.ui.views.shared.ConfirmDialog
import no_org.com.emailchat.ui.views.shared.ContactNameEditorDialog
import no_org.com.emailchat.ui.views.shared.ContactNameEditorTarget
import no_org.com.emailchat.ui.views.shared.infoScreenHeaderItems
import no_org.com.emailchat.viewmodels.GroupInfoViewModel

/**
 * Info screen of a group: members (each can be renamed), mute, invite link, leave and shared
 * media. The invite button makes sure a token exists and hands it to [onGenerateInviteRequested];
 * leaving goes back through [onBackRequested].
 */
@Composable
fun GroupInfoView(
    viewModel: GroupInfoViewModel,
    onGenerateInviteRequested: (String) -> Unit,
    onBackRequested: () -> Unit,
    onImageViewerRequested: (UUID) -> Unit,
    onFilePreviewRequested: (UUID) -> Unit,
) {
    val title by viewModel.title.collectAsState()
    val participants by viewModel.participants.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val inviteLinkToken by viewModel.inviteLinkToken.collectAsState()
    val hasLeft by viewModel.hasLeft.collectAsState()
    val sharedMedia by viewModel.sharedMedia.collectAsState()
    // Null hides the rename dialog; a value opens it for that participant's contact.
    var editTarget by remember { mutableStateOf<ContactNameEditorTarget?>(null) }
    var showLeaveDialog by remember { mutableStateOf(false) }
    // Set by the invite button; the link opens once the token is there, which may be after
    // ensureInviteLink has generated it.
    var inviteRequested by remember { mutableStateOf(false) }
    val spacing = MaterialTheme.spacing

    // Relaunches whenever the flag or the token changes, so it fires on whichever arrives last.
    // For example, pressing the button with no token sets the flag, and the effect finds token
    // null and does nothing. When the view model later emits a token, the effect runs again,
    // clears the flag and passes that token on. Clearing the flag first means a later token change
    // without a new press opens nothing.
    LaunchedEffect(inviteRequested, inviteLinkToken) {
        val token = inviteLinkToken
        if (inviteRequested && token != null) {
            inviteRequested = false
            onGenerateInviteRequested(token)
        }
    }
    // Keyed on hasLeft, so navigation runs once when the value becomes true, including on first
    // composition if it is already true.
    LaunchedEffect(hasLeft) {
        if (hasLeft) onBackRequested()
    }

    // ifBlank also covers whitespace-only titles, so a title of "  " shows the fallback string.
    val displayTitle = title.ifBlank { stringResource(R.string.group_info_fallback_title) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        infoScreenHeaderItems(
            title = displayTitle,
            isMuted = isMuted,
            onToggleMute = viewModel::toggleMute,
            onInviteLink = {
                inviteRequested = true
                viewModel.ensureInviteLink()
            },
            inviteLinkLabel = groupInfoViewInviteLinkTitle,
            onLeave = { showLeaveDialog = true },
            leaveLabel = groupInfoViewLeaveGroupLabel,
        )
        item {
            SectionHeader(
                stringResource(R.string.group_info_participants_section),
                Modifier.padding(horizontal = spacing.lg),
            )
        }
        // Rows are keyed by participant id, so Compose keeps each row's state with its participant
        // when the list changes; LazyColumn requires these keys to be unique.
        items(participants, key = { it.participant.id }) { item ->
            val contact = item.contact
            // A participant without a contact row gets the unknown-participant string as its name,
            // and the avatar is drawn from that same string.
            val name = contact?.let { ContactName.displayName(it.firstName, it.lastName, it.emailAddress) }
                ?: stringResource(R.string.group_info_unknown_participant)
            ListItem(
                headlineContent = { Text(name) },
                supportingContent = {
                    if (contact != null) Text(contact.emailAddress, style = MaterialTheme.typography.bodySmall)
                },
                leadingContent = { Avatar(name = name, size = 40.dp) },
                trailingContent = {
                    // Only members with a contact row can be renamed.
                    if (contact != null) {
                        // Uses the shared groupInfoViewEditIcon lambda as content; the click
                        // builds the editor target from the row's contact.
                        IconButton(
                            onClick = { editTarget = ContactNameEditorTarget.from(contact) },
                            content = groupInfoViewEditIcon,
                        )
                    }
                },
            )
        }
        // The whole section is left out when nothing was shared.
        if (sharedMedia.isNotEmpty()) {
            item {
                ConversationSharedMediaSection(
                    attachments = sharedMedia,
                    onOpenImage = onImageViewerRequested,
                    onOpenFile = onFilePreviewRequested,
                )
            }
        }
    }

    editTarget?.let { target ->
        ContactNameEditorDialog(
            target = target,
            onDismiss = { editTarget = null },
            onSave = { firstName, lastName ->
                viewModel.updateContactName(target.contactId, firstName, lastName)
            },
        )
    }

    if (showLeaveDialog) {
        // Confirming only hides the dialog and asks the view model to leave; going back happens in
        // the hasLeft effect above, not here.
        ConfirmDialog(
            title = stringResource(R.string.group_info_leave_title),
            message = stringResource(R.string.group_info_leave_message),
            confirmText = stringResource(R.string.action_leave),
            onConfirm = {
                showLeaveDialog = false
                viewModel.leaveGroup()
            },
            onDismiss = { showLeaveDialog = false },
        )
    }
}
