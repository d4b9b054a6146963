/*
 * Shows the active account's settings as read-only label and value rows in a scrolling list, and
 * offers sign-out behind a confirmation dialog. The list follows the view model's active account
 * state and rebuilds whenever it changes. A remembered local flag controls the dialog. Confirming
 * the dialog clears the flag and passes onLogout to the view model's resetAndSignOut. Rows are
 * drawn by a private helper, and the provider label comes from a private extension that searches
 * the known provider configs.
 */
package no_org.com.emailchat.ui.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.shared.ConfirmDialog
import no_org.com.emailchat.viewmodels.SettingsViewModel

@Composable
fun AccountSettingsView(
    viewModel: SettingsViewModel,
    onLogout: () -> Unit,
) {
    // Recomposes the list each time the view model publishes a different account, and a null value
    // takes the empty branch below.
    val activeAccount by viewModel.activeAccount.collectAsState()
    // remember keeps the flag across recompositions but not across configuration changes, so an
    // open dialog closes on rotation.
    var showSignOutConfirm by remember { mutableStateOf(false) }
    val spacing = MaterialTheme.spacing

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        // Copied into a local val because a delegated property cannot be smart-cast, and the null
        // check below needs the non-null type.
        val account = activeAccount
        if (account == null) {
            // With no active account the list holds one item with no content, so neither the rows
            // nor the sign-out button appear.
            item { }
        } else {
            item {
                AccountSettingRow(
                    label = stringResource(R.string.manual_login_email_label),
                    value = account.emailAddress,
                )
            }
            item {
                AccountSettingRow(
                    label = stringResource(R.string.settings_account_display_name_label),
                    value = account.displayName.ifBlank {
                        stringResource(R.string.settings_account_not_set)
                    },
                )
            }
            item {
                AccountSettingRow(
                    label = stringResource(R.string.settings_provider),
                    value = account.providerDisplayName(),
                )
            }
            item {
                AccountSettingRow(
                    label = stringResource(R.string.settings_account_receive_transport),
                    value = account.receiveTransport.name,
                )
            }
            item {
                AccountSettingRow(
                    label = stringResource(R.string.settings_imap_host),
                    value = account.imapHost,
                )
            }
            item {
                AccountSettingRow(
                    label = stringResource(R.string.settings_imap_port),
                    value = account.imapPort.toString(),
                )
            }
            item {
                AccountSettingRow(
                    label = stringResource(R.string.settings_account_send_transport),
                    value = account.sendTransport.name,
                )
            }
            item {
                AccountSettingRow(
                    label = stringResource(R.string.settings_smtp_host),
                    value = account.smtpHost,
                )
            }
            item {
                AccountSettingRow(
                    label = stringResource(R.string.settings_smtp_port),
                    value = account.smtpPortOverride?.toString()
                        ?: account.smtpPort.toString(),
                )
            }
            item {
                AccountSettingRow(
                    label = stringResource(R.string.settings_account_credential),
                    value = account.credentialKind.name,
                )
            }
            item {
                // The button only opens the confirmation, and nothing is reset until the dialog is
                // confirmed.
                Button(
                    onClick = { showSignOutConfirm = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text(stringResource(R.string.action_sign_out))
                }
            }
        }
    }

    // The dialog is placed outside the LazyColumn so it does not depend on the list's items. Both
    // callbacks clear the flag, and confirm clears it before starting sign-out.
    if (showSignOutConfirm) {
        ConfirmDialog(
            title = stringResource(R.string.action_sign_out_confirm_title),
            message = stringResource(R.string.action_sign_out_confirm_message),
            confirmText = stringResource(R.string.action_sign_out),
            onConfirm = {
                showSignOutConfirm = false
                viewModel.resetAndSignOut(onLogout)
            },
            onDismiss = { showSignOutConfirm = false },
        )
    }
}

@Composable
private fun AccountSettingRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Giving both texts weight 1f splits the row width in half. A long value then wraps inside
        // its own half instead of squeezing the label, and Top alignment keeps the label level
        // with the value's first line.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Falls back to the enum name when the provider is not among the known ones.
private fun AccountEntity.providerDisplayName(): String =
    ProviderConfig.knownProviders
        .firstOrNull { it.providerType == providerType }
        ?.displayName
        ?: providerType.name
