/*
 * Renders the manual email sign-in form and keeps all its data in AuthViewModel. It collects the
 * view model's auth state, form state and error message, sends every field edit back through the
 * matching update method, and submits through loginWithAppPassword. The optional prefilled
 * provider is pushed to the view model when the screen opens, picks the title and can add a Gmail
 * app-password help block. A non-blank EWS endpoint hides the IMAP and SMTP sections, and
 * corporate mode opens the advanced section with the EWS field in it. The preview composables draw
 * a fixed copy of the custom-configuration layout that has no view model and whose callbacks do
 * nothing.
 */
package no_org.com.emailchat.ui.views.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.models.TransportAuthScheme
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.viewmodels.AuthFormState
import no_org.com.emailchat.viewmodels.AuthState
import no_org.com.emailchat.viewmodels.AuthViewModel

// Google App Password page.
private const val GOOGLE_APP_PASSWORDS_URL = "https://myaccount.google.com/apppasswords"

/**
 * Field values are never held here: each field shows a formState value and sends edits to
 * viewModel, so its text changes only after the view model emits a new formState. The only local
 * state is whether the advanced section is open. A null prefilledProvider means a custom or
 * corporate setup. In that case, with isCorporate false, both host fields must be filled before
 * submit is enabled.
 */
@Composable
fun ManualLoginView(
    viewModel: AuthViewModel,
    prefilledProvider: ProviderConfig? = null,
    isCorporate: Boolean = false,
    onBack: () -> Unit,
) {
    // Each collected flow causes a recomposition when it emits, so the title, sections, error text
    // and button state all follow the view model without any manual refresh.
    val state by viewModel.state.collectAsState()
    val formState by viewModel.formState.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()

    // remember without a key uses isCorporate only on first composition, so a later change to
    // isCorporate would not reach this value; the LaunchedEffect below covers that. The user can
    // still turn the section off with the switch.
    var showAdvancedSettings by remember { mutableStateOf(isCorporate) }

    // IMAP/SMTP fields are only relevant when no EWS endpoint is configured
    val showProtocolSettings = formState.ewsEndpointUrl.isBlank()

    // Runs after the first composition and again whenever prefilledProvider stops being equal to
    // the previous key. A null provider is passed through as well. The first frame therefore draws
    // whatever formState held before this call takes effect.
    LaunchedEffect(prefilledProvider) {
        viewModel.updateProviderConfig(prefilledProvider)
    }

    // Re-runs only when isCorporate changes. It opens the advanced section when isCorporate
    // becomes true and never closes it, so going from true to false leaves the section as it was.
    LaunchedEffect(isCorporate) {
        if (isCorporate) showAdvancedSettings = true
    }

    // The title is chosen in a fixed order: a provider gives the formatted sign-in title with its
    // displayName, even when isCorporate is true. Otherwise corporate mode gives the corporate
    // title, and any other case gives the custom-configuration title.
    val title = prefilledProvider?.let { stringResource(R.string.manual_login_sign_in_to_format, it.displayName) }
        ?: if (isCorporate) stringResource(R.string.provider_picker_corporate_email) else stringResource(R.string.manual_login_custom_config_title)

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(MaterialTheme.spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.lg),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
        )

        // Gmail-specific helper: links to the App Password page.
        val isGmailAppPasswordFlow = prefilledProvider?.providerType == ProviderType.GMAIL &&
            prefilledProvider.receiveAuthScheme == TransportAuthScheme.IMAP_PASSWORD
        // The help block appears only when the provider is Gmail and its receive scheme is
        // IMAP_PASSWORD. A Gmail provider with any other scheme, or no provider at all, gets no
        // app-password guidance.
        if (isGmailAppPasswordFlow) {
            // A CompositionLocal can only be read in composable scope, so the handler is captured
            // here and the non-composable onClick lambda below uses it.
            val uriHandler = LocalUriHandler.current
            Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md)) {
                Text(
                    stringResource(R.string.gmail_app_password_instructions),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Opening the page hands the URL to the platform URI handler and changes nothing
                // in the form. The user is expected to come back and paste the generated password
                // into the password field.
                OutlinedButton(
                    onClick = { uriHandler.openUri(GOOGLE_APP_PASSWORDS_URL) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text(stringResource(R.string.gmail_app_password_open_google))
                }
                Text(
                    stringResource(R.string.gmail_app_password_field_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md)) {
            Text(
                stringResource(R.string.manual_login_credentials_section),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )

            // updateEmail gets the raw text with no trimming. The blank check that gates the
            // submit button reads the value back from formState.
            OutlinedTextField(
                value = formState.email,
                onValueChange = viewModel::updateEmail,
                label = { Text(stringResource(R.string.manual_login_email_label)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = MaterialTheme.shapes.medium,
            )

            // The transformation only masks what is drawn on screen, and the unmasked string still
            // goes to updatePassword. Unlike the email field, no keyboard type is set here.
            OutlinedTextField(
                value = formState.password,
                onValueChange = viewModel::updatePassword,
                label = { Text(stringResource(R.string.manual_login_password_label)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                shape = MaterialTheme.shapes.medium,
            )
        }

        // A URL made only of spaces counts as blank, so the sections stay visible. When the
        // sections are hidden, their host and port values remain in formState because nothing here
        // clears them.
        if (showProtocolSettings) {
            Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md)) {
                Text(
                    stringResource(R.string.manual_login_imap_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                OutlinedTextField(
                    value = formState.imapHost,
                    onValueChange = viewModel::updateImapHost,
                    label = { Text(stringResource(R.string.manual_login_imap_host_label)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
                // Ports stay as strings in the form. The number keyboard only changes which keys
                // are offered and does not stop other characters from being entered, so any
                // parsing happens outside this view.
                OutlinedTextField(
                    value = formState.imapPort,
                    onValueChange = viewModel::updateImapPort,
                    label = { Text(stringResource(R.string.manual_login_port_placeholder)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = MaterialTheme.shapes.medium,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md)) {
                Text(
                    stringResource(R.string.manual_login_smtp_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                OutlinedTextField(
                    value = formState.smtpHost,
                    onValueChange = viewModel::updateSmtpHost,
                    label = { Text(stringResource(R.string.manual_login_smtp_host_label)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
                // Uses the same label resource as the IMAP port field, so the section heading
                // above is what tells the two port fields apart.
                OutlinedTextField(
                    value = formState.smtpPort,
                    onValueChange = viewModel::updateSmtpPort,
                    label = { Text(stringResource(R.string.manual_login_port_placeholder)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = MaterialTheme.shapes.medium,
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.manual_login_advanced_settings),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Only changes the local toggle. Closing the section hides the domain, username
                // and EWS fields, but their values stay in formState and are still there at
                // submit.
                Switch(
                    checked = showAdvancedSettings,
                    onCheckedChange = { showAdvancedSettings = it },
                )
            }

            if (showAdvancedSettings) {
                OutlinedTextField(
                    value = formState.domain,
                    onValueChange = viewModel::updateDomain,
                    label = { Text(stringResource(R.string.manual_login_domain_label)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )

                OutlinedTextField(
                    value = formState.loginUsername,
                    onValueChange = viewModel::updateLoginUsername,
                    label = { Text(stringResource(R.string.manual_login_username_label)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )

                // Outside corporate mode the field is shown only while it already holds a URL. If
                // a user erases it, the field disappears and the IMAP and SMTP sections come back
                // on the next recomposition.
                if (isCorporate || formState.ewsEndpointUrl.isNotBlank()) {
                    OutlinedTextField(
                        value = formState.ewsEndpointUrl,
                        onValueChange = viewModel::updateEwsEndpointUrl,
                        label = { Text(stringResource(R.string.manual_login_ews_endpoint_label)) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        shape = MaterialTheme.shapes.medium,
                    )
                }
            }
        }

        // A null message draws nothing. A non-null one is shown in the error color just above the
        // submit button.
        errorMessage?.let { message ->
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }

        // Example: not corporate, no provider, blank EWS URL, email and password filled, imapHost
        // "imap.example.com", smtpHost blank gives a disabled button. Adding a provider, setting
        // an EWS URL or switching to corporate removes the host requirement. A busy state from
        // state.isBusy disables the button in every case.
        val submitDisabled = state.isBusy ||
            formState.email.isBlank() ||
            formState.password.isBlank() ||
            (
                !isCorporate &&
                    showProtocolSettings &&
                    prefilledProvider == null &&
                    (formState.imapHost.isBlank() || formState.smtpHost.isBlank())
            )
        // The function reference takes no arguments, so loginWithAppPassword gets the form values
        // only through the earlier update calls on the same view model.
        Button(
            onClick = viewModel::loginWithAppPassword,
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitDisabled,
            shape = MaterialTheme.shapes.medium,
        ) {
            // The spinner depends only on LOADING, while enablement uses isBusy, so the label
            // and the enabled state are derived separately.
            if (state == AuthState.LOADING) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.sm),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                    Text(stringResource(R.string.oauth_connecting))
                }
            } else {
                Text(stringResource(R.string.manual_login_connect_button))
            }
        }

        // Only calls onBack and leaves the view model's form and error state as they are.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(stringResource(R.string.action_back))
        }
    }
}

/**
 * Shows the layout with every default: idle state, no error and empty fields.
 */
@Preview(showBackground = true, name = "Manual Login - Empty")
@Composable
private fun ManualLoginViewPreview() {
    MaterialTheme {
        ManualLoginViewPreviewContent()
    }
}

/**
 * Fills every field, including the advanced values. The preview layout has no advanced section,
 * though, so domain and loginUsername are never drawn.
 */
@Preview(showBackground = true, name = "Manual Login - With Data")
@Composable
private fun ManualLoginViewWithDataPreview() {
    MaterialTheme {
        ManualLoginViewPreviewContent(
            formState =
                AuthFormState(
                    email = "alex@example.com",
                    password = "secure-password",
                    imapHost = "imap.gmail.com",
                    imapPort = "993",
                    smtpHost = "smtp.gmail.com",
                    smtpPort = "587",
                    domain = "gmail.com",
                    loginUsername = "alex@example.com",
                ),
        )
    }
}

/**
 * Shows the spinner label on a disabled button, because the preview disables the button only for
 * LOADING.
 */
@Preview(showBackground = true, name = "Manual Login - Loading")
@Composable
private fun ManualLoginViewLoadingPreview() {
    MaterialTheme {
        ManualLoginViewPreviewContent(authState = AuthState.LOADING)
    }
}

/**
 * The message is passed as a plain string and bypasses string resources, which the real view never
 * does for its error text.
 */
@Preview(showBackground = true, name = "Manual Login - With Error")
@Composable
private fun ManualLoginViewWithErrorPreview() {
    MaterialTheme {
        ManualLoginViewPreviewContent(
            errorMessage = "Authentication failed. Check email and app password.",
        )
    }
}

/**
 * Mirrors the real view's case with no provider and no corporate mode, with some parts left out.
 * There is no Gmail block and no advanced switch, the IMAP and SMTP sections are always shown, and
 * every callback is empty, so typing into a field in interactive preview does not change it.
 */
@Composable
private fun ManualLoginViewPreviewContent(
    authState: AuthState = AuthState.IDLE,
    errorMessage: String? = null,
    formState: AuthFormState = AuthFormState(),
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(MaterialTheme.spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.lg),
    ) {
        Text(
            text = stringResource(R.string.manual_login_custom_config_title),
            style = MaterialTheme.typography.headlineSmall,
        )

        Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md)) {
            Text(
                stringResource(R.string.manual_login_credentials_section),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )

            OutlinedTextField(
                value = formState.email,
                onValueChange = {},
                label = { Text(stringResource(R.string.manual_login_email_label)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = MaterialTheme.shapes.medium,
            )

            OutlinedTextField(
                value = formState.password,
                onValueChange = {},
                label = { Text(stringResource(R.string.manual_login_password_label)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                shape = MaterialTheme.shapes.medium,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md)) {
            Text(
                stringResource(R.string.manual_login_imap_label),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            OutlinedTextField(
                value = formState.imapHost,
                onValueChange = {},
                label = { Text(stringResource(R.string.manual_login_imap_host_label)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            OutlinedTextField(
                value = formState.imapPort,
                onValueChange = {},
                label = { Text(stringResource(R.string.manual_login_port_placeholder)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = MaterialTheme.shapes.medium,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md)) {
            Text(
                stringResource(R.string.manual_login_smtp_label),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            OutlinedTextField(
                value = formState.smtpHost,
                onValueChange = {},
                label = { Text(stringResource(R.string.manual_login_smtp_host_label)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            OutlinedTextField(
                value = formState.smtpPort,
                onValueChange = {},
                label = { Text(stringResource(R.string.manual_login_port_placeholder)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = MaterialTheme.shapes.medium,
            )
        }

        errorMessage?.let { message ->
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }

        // Enablement here ignores blank fields and uses only authState, unlike the real view's
        // submitDisabled check. An empty form therefore still shows an enabled button.
        Button(
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = authState != AuthState.LOADING,
            shape = MaterialTheme.shapes.medium,
        ) {
            // Uses the same spinner and label switch as the real button, so loading previews look
            // the same as the running screen.
            if (authState == AuthState.LOADING) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.sm),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                    Text(stringResource(R.string.oauth_connecting))
                }
            } else {
                Text(stringResource(R.string.manual_login_connect_button))
            }
        }

        // The click does nothing here. In the real view the same button calls onBack.
        OutlinedButton(
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(stringResource(R.string.action_back))
        }
    }
}
