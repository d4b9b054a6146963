/*
 * Renders the settings screen. It shows a header for the active account, a list of every account
 * with switch and remove actions, a cached-data size line, and buttons that hand navigation back
 * to the caller through callbacks. All data comes from SettingsViewModel flows collected as
 * Compose state, and storage usage is refreshed once when the screen enters composition. Removing
 * an account needs confirmation: the chosen id sits in local state until the user confirms, then
 * goes to removeAccount together with the switch and logout callbacks. formatSettingsBytes turns a
 * byte count into the size label shown in the list.
 */
package no_org.com.emailchat.ui.views.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale
import java.util.UUID

import no_org.com.emailchat.R
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.ui.components.Avatar
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.viewmodels.SettingsViewModel

/**
 * Never navigates itself; every navigation action is one of the callbacks, and the view model
 * receives onSwitchAccount and onLogout so it can choose which to call after a removal or
 * sign-out.
 */
@Composable
fun SettingsView(
    viewModel: SettingsViewModel,
    onOpenAccountSettings: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenStorageSettings: () -> Unit,
    onOpenRoadmap: () -> Unit,
    onSwitchAccount: (UUID) -> Unit,
    onAddAccount: () -> Unit,
    onLogout: () -> Unit
) {
    val activeAccount by viewModel.activeAccount.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val storageUsage by viewModel.storageUsage.collectAsState()
    val calculatingLabel = stringResource(R.string.settings_calculating)
    // While storageUsage is still null the calculating label is shown; once it arrives, a
    // totalBytes of 1536 becomes "1.5 KB".
    val storageSummary = storageUsage?.let { formatSettingsBytes(it.totalBytes) } ?: calculatingLabel
    // A non-null id both opens the confirmation dialog and names the account to remove; null means
    // no removal is pending.
    var accountPendingRemoval by remember { mutableStateOf<UUID?>(null) }
    val isRemoving by viewModel.isRemovingAccount.collectAsState()

    // Keyed on Unit, so the refresh runs once per entry into composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshStorageUsage()
    }

    // The confirm button reads the id and clears it before calling removeAccount, so the dialog
    // closes at once; the non-null assertion rests on the dialog being composed only while the id
    // is set.
    if (accountPendingRemoval != null) {
        AlertDialog(
            onDismissRequest = { accountPendingRemoval = null },
            title = { Text(stringResource(R.string.settings_remove_account_alert_title)) },
            text = { Text(stringResource(R.string.settings_remove_account_alert_message)) },
            confirmButton = {
                Button(
                    onClick = {
                        val accountId = accountPendingRemoval!!
                        accountPendingRemoval = null
                        viewModel.removeAccount(accountId, onSwitchAccount, onLogout)
                    }
                ) { Text(stringResource(R.string.action_remove_account)) }
            },
            dismissButton = {
                Button(onClick = { accountPendingRemoval = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            }
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(MaterialTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md)
    ) {
        item { ActiveAccountHeader(activeAccount) }
        // Reading the delegated state once gives the emptiness check and the items call the same
        // list.
        val allAccounts = accounts
        if (allAccounts.isNotEmpty()) {
            item { Text(stringResource(R.string.settings_accounts_section), fontWeight = FontWeight.Bold) }
            // Keying rows by account id keeps each row's identity when an account is removed or
            // the list is reordered.
            items(allAccounts, key = { it.id }) { account ->
                val isActive = account.id == activeAccount?.id
                // While a removal is running, canRemove is false for every row, so a second
                // removal cannot start; the active account's row can still be removed.
                AccountRow(
                    entity = account,
                    isSelected = isActive,
                    canRemove = !isRemoving,
                    onClick = { onSwitchAccount(account.id) },
                    onRemove = { accountPendingRemoval = account.id }
                )
            }
            // The divider appears only with the accounts section, closing it off from the storage
            // line.
            item { HorizontalDivider() }
        }
        item {
            Text(
                stringResource(R.string.settings_cached_data_format, storageSummary),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        item {
            Button(
                onClick = onOpenAccountSettings,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.settings_account_title))
            }
        }
        item {
            Button(
                onClick = onOpenNotificationSettings,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.settings_notifications_title))
            }
        }
        item {
            Button(
                onClick = onOpenStorageSettings,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.settings_storage_title))
            }
        }
        item {
            Button(
                onClick = onOpenRoadmap,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.roadmap_title))
            }
        }
        item {
            Button(
                onClick = onAddAccount,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.settings_add_account))
            }
        }
        // The view model is handed onLogout and decides when to invoke it during the reset.
        item {
            Button(
                onClick = { viewModel.resetAndSignOut(onLogout) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.action_sign_out))
            }
        }
    }
}

/**
 * With a null entity, such as when there is no active account, the header still renders, with an
 * empty name and email.
 */
@Composable
private fun ActiveAccountHeader(entity: AccountEntity?) {
    val displayName = entity?.displayName.orEmpty()
    val emailAddress = entity?.emailAddress.orEmpty()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MaterialTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(name = displayName, size = 60.dp)
        Spacer(Modifier.width(MaterialTheme.spacing.lg))
        Column {
            Text(displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(emailAddress, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Clicking is disabled on the selected row, so onSwitchAccount is never fired for the account that
 * is already active; the remove button ignores selection and follows only canRemove.
 */
@Composable
private fun AccountRow(
    entity: AccountEntity,
    isSelected: Boolean,
    canRemove: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isSelected, onClick = onClick)
            .padding(vertical = MaterialTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1f gives the email the leftover width and keeps the remove button pinned at the
        // end.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.sm)
        ) {
            if (isSelected) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = stringResource(R.string.settings_selected_account),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Text(entity.emailAddress, style = MaterialTheme.typography.bodyLarge)
        }
        IconButton(onClick = onRemove, enabled = canRemove) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.action_remove_account))
        }
    }
}

/**
 * Values under 1024, negatives included, come back as whole bytes such as "512 B". Larger values
 * are divided by 1024 per unit step: 5,242,880 becomes 5120.0 KB and then 5.0, giving "5.0 MB". GB
 * is the ceiling, so 2 TiB prints as "2048.0 GB".
 */
fun formatSettingsBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes.toDouble()
    // Starting at -1 is sound because bytes is at least 1024 here, so the loop runs at least once
    // and index ends at 0 or above.
    var index = -1
    // Divide until the value drops below 1024 or the largest unit is reached.
    while (value >= 1024 && index < units.lastIndex) {
        value /= 1024
        index += 1
    }
    // Locale.US fixes the decimal separator as a dot whatever the device locale is.
    return String.format(Locale.US, "%.1f %s", value, units[index])
}
