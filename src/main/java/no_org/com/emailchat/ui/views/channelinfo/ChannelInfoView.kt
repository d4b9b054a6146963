/*
 * Collects the channel's title, subscribers, mute flag, invite token, left flag and shared media
 * from ChannelInfoViewModel and lays them out in one LazyColumn: shared header items, a
 * subscribers section and, when anything was shared, a media section. Actions go to the view
 * model, and their results come back as state; two effects turn a published invite token and the
 * left flag into navigation. Local state only decides which dialog is open and whether an invite
 * was asked for.
 */
package no_org.com.emailchat.ui.views.channelinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.util.UUID
import no_org.com.emailchat.R
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.ui.components.SectionHeader
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.shared.ConfirmDialog
import no_org.com.emailchat.ui.views.shared.ContactNameEditorDialog
import no_org.com.emailchat.ui.views.shared.ContactNameEditorTarget
import no_org.com.emailchat.ui.views.shared.infoScreenHeaderItems
import no_org.com.emailchat.viewmodels.ChannelInfoViewModel

/**
 * Info screen of a channel: subscribers (each can be renamed), mute, invite link, leave and shared
 * media. The invite button makes sure a token exists and hands it to [onNavigate]; leaving goes
 * back through [onBack].
 */
@Composable
fun ChannelInfoView(
    model: ChannelInfoViewModel,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit,
    onAttachment: (UUID) -> Unit,
    onFile: (UUID) -> Unit,
) {
    val title by model.title.collectAsState()
    val subscribers by model.subscribers.collectAsState()
    val isMuted by model.isMuted.collectAsState()
    val inviteLinkToken by model.inviteLinkToken.collectAsState()
    val hasLeft by model.hasLeft.collectAsState()
    // This stays a State object rather than a delegate because it is handed on as a State to the
    // media section and read through value below.
    val sharedMediaState = model.sharedMedia.collectAsState()
    // Written by the edit button of a subscriber row; non-null opens the name editor.
    val editingContact = remember { mutableStateOf<ContactEntity?>(null) }
    var showLeaveDialog by remember { mutableStateOf(false) }
    // Set by the invite button; the link opens once the token is there.
    var inviteRequested by remember { mutableStateOf(false) }
    val spacing = MaterialTheme.spacing

    // The effect is keyed on both values, so it reruns when the button is tapped and again when
    // the token arrives. A token that already exists opens at once, and a missing one is waited
    // for.
    LaunchedEffect(inviteRequested, inviteLinkToken) {
        val token = inviteLinkToken
        if (inviteRequested && token != null) {
            // Clearing the flag before navigating means a later token change does not open the
            // link again without a new tap.
            inviteRequested = false
            onNavigate(token)
        }
    }
    // Leaving takes effect only once the view model reports it through hasLeft, and only then does
    // the screen close.
    LaunchedEffect(hasLeft) {
        if (hasLeft) onBack()
    }

    // A blank or whitespace-only title falls back to the generic channel title.
    val displayTitle = title.ifBlank { stringResource(R.string.channel_info_fallback_title) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        // The invite callback raises the flag before asking the view model for a token, so the
        // effect above catches the token whether it is ready now or later.
        infoScreenHeaderItems(
            title = displayTitle,
            isMuted = isMuted,
            onToggleMute = model::toggleMute,
            onInviteLink = {
                inviteRequested = true
                model.ensureInviteLink()
            },
            inviteLinkLabel = ComposableSingletons.inviteLinkLabel,
            onLeave = { showLeaveDialog = true },
            leaveLabel = ComposableSingletons.leaveChannelLabel,
        )
        item {
            SectionHeader(
                stringResource(R.string.channel_info_subscribers_section),
                Modifier.padding(horizontal = spacing.lg),
            )
        }
        // Each row gets the whole list and the shared editingContact holder, so a row's edit
        // action can choose which contact the editor below opens for.
        items(subscribers.size) { index -> ParticipantListItemContent(subscribers, editingContact)(this, index) }
        // The whole section is left out when nothing was shared.
        if (sharedMediaState.value.isNotEmpty()) {
            item { SharedMediaItemContent(onAttachment, onFile, sharedMediaState)(this) }
        }
    }

    // Dismissing clears the holder and so closes the editor; saving sends the contact's id and
    // both names to the view model.
    editingContact.value?.let { contact ->
        ContactNameEditorDialog(
            target = ContactNameEditorTarget.from(contact),
            onDismiss = { editingContact.value = null },
            onSave = { firstName, lastName ->
                model.updateContactName(contact.id, firstName, lastName)
            },
        )
    }

    if (showLeaveDialog) {
        // Confirming only hides the dialog and starts leaveChannel; the screen closes later
        // through the hasLeft effect.
        ConfirmDialog(
            title = stringResource(R.string.channel_info_leave_title),
            message = stringResource(R.string.channel_info_leave_dialog_message),
            confirmText = stringResource(R.string.action_leave),
            onConfirm = {
                showLeaveDialog = false
                model.leaveChannel()
            },
            onDismiss = { showLeaveDialog = false },
        )
    }
}
