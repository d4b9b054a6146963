/*
 * Drives an email sign-in screen. It holds the form fields, validates the address, detects the
 * provider and runs either an OAuth or an app-password login through AuthManager. Edits flow into
 * _formState, and updateEmail re-runs provider detection, overwriting the server fields from any
 * detected config. Each login runs in viewModelScope, moves _state through a busy value, and ends
 * either in SUCCESS with the account published in authenticatedAccount, or in ERROR with a message
 * from handleFailure. OAuth needs two calls in order: loginWithOAuth emits a LaunchOAuth event
 * carrying an intent, and the activity result must come back through completeOAuthResult.
 */
package no_org.com.emailchat.viewmodels

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import no_org.com.emailchat.R
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.AuthType
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.services.AuthError
import no_org.com.emailchat.services.AuthManager
import no_org.com.emailchat.services.EMAIL_ADDRESS_REGEX
import no_org.com.emailchat.services.ManualConnectionOverrides

/**
 * entryPoint only affects OAuth: selectAccountAfterSave is true when it is AuthEntryPoint.SignIn.
 */
class AuthViewModel(
    private val context: Context,
    private val authManager: AuthManager,
    val entryPoint: AuthEntryPoint = AuthEntryPoint.SignIn
) : ViewModel() {

    companion object {
        private const val TAG = "EmailChatAuth"
    }

    private val _state = MutableStateFlow(AuthState.IDLE)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _formState = MutableStateFlow(AuthFormState())
    val formState: StateFlow<AuthFormState> = _formState.asStateFlow()

    private val _authenticatedAccount = MutableStateFlow<AccountEntity?>(null)
    val authenticatedAccount: StateFlow<AccountEntity?> = _authenticatedAccount.asStateFlow()

    /**
     * The flow has no replay, so an event emitted while nothing is collecting is dropped; the UI
     * must be collecting before loginWithOAuth runs.
     */
    private val _events = MutableSharedFlow<AuthEvent>()
    val events = _events.asSharedFlow()

    fun updateEmail(email: String) {
        // Detection runs on every edit. A detected config replaces any hosts and ports the user
        // typed, while a null result keeps them and only clears providerConfig.
        _formState.value = applyProviderConfig(
            baseState = _formState.value.copy(email = email),
            providerConfig = authManager.detectProvider(email)
        )
        // Editing the email clears an earlier error, and resets the state to IDLE unless a login
        // is in flight.
        clearTransientState()
    }

    fun updateDisplayName(displayName: String) {
        _formState.value = _formState.value.copy(displayName = displayName)
    }

    fun updateDomain(domain: String) {
        _formState.value = _formState.value.copy(domain = domain)
    }

    fun updateLoginUsername(loginUsername: String) {
        _formState.value = _formState.value.copy(loginUsername = loginUsername)
    }

    fun updateEwsEndpointUrl(url: String) {
        _formState.value = _formState.value.copy(ewsEndpointUrl = url)
    }

    fun updatePassword(password: String) {
        _formState.value = _formState.value.copy(password = password)
        clearTransientState()
    }

    fun updateImapHost(host: String) {
        _formState.value = _formState.value.copy(imapHost = host)
    }

    fun updateImapPort(port: String) {
        _formState.value = _formState.value.copy(imapPort = port)
    }

    fun updateSmtpHost(host: String) {
        _formState.value = _formState.value.copy(smtpHost = host)
    }

    fun updateSmtpPort(port: String) {
        _formState.value = _formState.value.copy(smtpPort = port)
    }

    fun updateSmtpPortFallback(port: String) {
        _formState.value = _formState.value.copy(smtpPortFallback = port)
    }

    fun updateProviderConfig(providerConfig: ProviderConfig?) {
        _formState.value = applyProviderConfig(_formState.value, providerConfig)
    }

    /**
     * Returns null after setting ERROR for an empty or malformed address. Otherwise it returns
     * OAUTH only when the detected config is OAUTH2; an unknown provider (null config) and
     * app-password providers go to MANUAL.
     */
    fun validateAndDetectProvider(email: String): AuthDestination? {
        Log.d(TAG, "validateAndDetectProvider email=$email")
        // The form keeps the untrimmed text, and only validation uses the trimmed copy.
        updateEmail(email)
        val trimmedEmail = email.trim()

        if (trimmedEmail.isEmpty()) {
            return fail(context.getString(R.string.error_enter_email))
        }

        if (!EMAIL_ADDRESS_REGEX.matches(trimmedEmail)) {
            return fail(context.getString(R.string.error_invalid_email))
        }

        // Clears an ERROR left by an earlier failed attempt once the address passes.
        _state.value = AuthState.IDLE
        val providerConfig = _formState.value.providerConfig
        val destination = when (providerConfig?.authType) {
            AuthType.OAUTH2 -> AuthDestination.OAUTH
            else -> AuthDestination.MANUAL
        }
        Log.d(
            TAG,
            "Detected provider=${providerConfig?.displayName} destination=$destination"
        )
        return destination
    }

    fun loginWithOAuth() {
        Log.d(TAG, "Entered loginWithOAuth")
        val currentState = _formState.value
        // These checks run before launching, so their errors appear synchronously without entering
        // AUTHENTICATING.
        val providerConfig = currentState.providerConfig ?: run {
            setError(context.getString(R.string.error_no_oauth_provider))
            return
        }

        if (providerConfig.authType != AuthType.OAUTH2) {
            Log.w(TAG, "OAuth requested for non-OAuth provider=${providerConfig.displayName}")
            setError("${providerConfig.displayName} uses app-password login.")
            return
        }

        Log.d(
            TAG,
            "Starting OAuth login provider=${providerConfig.displayName} email=${currentState.email}"
        )

        // currentState and providerConfig are captured before launch, so edits made while the
        // coroutine runs do not change this attempt.
        viewModelScope.launch {
            _state.value = AuthState.AUTHENTICATING
            _errorMessage.value = null

            runCatching {
                // Any exception here, including from beginOAuthAuthorization, is routed to
                // handleFailure rather than thrown to the caller.
                authManager.beginOAuthAuthorization(
                    email = currentState.email,
                    providerConfig = providerConfig,
                    selectAccountAfterSave = entryPoint is AuthEntryPoint.SignIn
                )
            }.onSuccess { launchAuthorization ->
                _events.emit(AuthEvent.LaunchOAuth(launchAuthorization.launchIntent))
            }.onFailure(::handleFailure)
        }
    }

    fun completeOAuthResult(resultCode: Int, data: Intent?) {
        Log.d(TAG, "Entered completeOAuthResult")
        viewModelScope.launch {
            // Skips AUTHENTICATING because the browser step is already over; only finalizing the
            // session remains.
            _state.value = AuthState.VALIDATING_CONNECTIVITY
            _errorMessage.value = null

            runCatching {
                authManager.completeOAuthAuthorization(resultCode, data)
            }.onSuccess { finalizedSession ->
                Log.d(
                    TAG,
                    "OAuth login succeeded accountId=${finalizedSession.account.id}"
                )
                _authenticatedAccount.value = finalizedSession.account
                _state.value = AuthState.SUCCESS
            }.onFailure(::handleFailure)
        }
    }

    fun loginWithAppPassword() {
        Log.d(TAG, "Entered loginWithAppPassword")
        // Snapshot of the form; the coroutine and the success handler both use this copy, not
        // later edits.
        val currentState = _formState.value

        viewModelScope.launch {
            _state.value = AuthState.LOADING
            _errorMessage.value = null

            runCatching {
                // manualOverridesFrom runs inside runCatching, so an invalid port throws
                // ValidationFailed here and is shown through handleFailure.
                val bootstrap = authManager.bootstrap(
                    email = currentState.email,
                    manualOverrides = manualOverridesFrom(currentState)
                )
                val profile = bootstrap.profile
                // The host checks apply only to STANDARD_MAIL profiles; other server families may
                // have blank IMAP and SMTP hosts.
                if (profile.serverFamily == ServerFamily.STANDARD_MAIL) {
                    requireText(profile.imapHost, context.getString(R.string.error_enter_imap_host))
                    requireText(profile.smtpHost, context.getString(R.string.error_enter_smtp_host))
                }
                Log.d(
                    TAG,
                    "Starting app-password login provider=${profile.displayName} " +
                        "serverFamily=${profile.serverFamily} email=${currentState.email} " +
                        "loginUsername=${composedLoginUsername(currentState)}"
                )
                authManager.authenticateWithAppPassword(
                    email = currentState.email,
                    password = currentState.password,
                    profile = profile,
                    exchangeMetadata = bootstrap.exchangeMetadata,
                    displayName = currentState.displayName.takeIf { it.isNotBlank() },
                    loginUsername = composedLoginUsername(currentState)
                )
            }.onSuccess { finalizedSession ->
                Log.d(
                    TAG,
                    "App-password login succeeded accountId=${finalizedSession.account.id}"
                )
                _authenticatedAccount.value = finalizedSession.account
                _state.value = AuthState.SUCCESS
                // Writes back the snapshot with an empty password, so any field edits made during
                // the login are replaced by their earlier values.
                _formState.value = currentState.copy(password = "")
            }.onFailure(::handleFailure)
        }
    }

    /**
     * Resets the state after the UI has handled SUCCESS, so the same account is not handled twice.
     */
    fun consumeAuthenticatedAccount() {
        _authenticatedAccount.value = null
        _state.value = AuthState.IDLE
        _errorMessage.value = null
    }

    /**
     * Returns null when every override is blank. A port is parsed only when its host is present,
     * e.g. imapHost " mail.example " with imapPort "993" gives mail.example and 993, while a blank
     * smtpHost yields a null smtpPort even if smtpPort is "abc".
     */
    private fun manualOverridesFrom(formState: AuthFormState): ManualConnectionOverrides? {
        val imapHost = formState.imapHost.trim().ifEmpty { null }
        val smtpHost = formState.smtpHost.trim().ifEmpty { null }
        val ewsEndpointUrl = formState.ewsEndpointUrl.trim().ifEmpty { null }
        val loginUsername = composedLoginUsername(formState)

        if (
            imapHost == null &&
            smtpHost == null &&
            ewsEndpointUrl == null &&
            loginUsername == null
        ) {
            return null
        }

        return ManualConnectionOverrides(
            imapHost = imapHost,
            imapPort = imapHost?.let {
                requirePort(formState.imapPort, context.getString(R.string.error_invalid_imap_port))
            },
            smtpHost = smtpHost,
            smtpPort = smtpHost?.let {
                requirePort(formState.smtpPort, context.getString(R.string.error_invalid_smtp_port))
            },
            ewsEndpointUrl = ewsEndpointUrl,
            loginUsername = loginUsername
        )
    }

    /**
     * Example: domain "CORP" and username "jdoe" give CORP\jdoe, with one backslash. A domain with
     * a blank username gives null, so the domain alone is never sent.
     */
    private fun composedLoginUsername(formState: AuthFormState): String? {
        val domain = formState.domain.trim()
        val username = formState.loginUsername.trim()
        if (username.isEmpty()) return null
        return if (domain.isEmpty()) username else "$domain\\$username"
    }

    /**
     * A null config leaves every host and port field as it was. A null smtpPortFallback becomes ""
     * so the text field stays a non-null string.
     */
    private fun applyProviderConfig(
        baseState: AuthFormState,
        providerConfig: ProviderConfig?
    ): AuthFormState {
        return if (providerConfig == null) {
            baseState.copy(providerConfig = null)
        } else {
            baseState.copy(
                providerConfig = providerConfig,
                imapHost = providerConfig.imapHost,
                imapPort = providerConfig.imapPort.toString(),
                smtpHost = providerConfig.smtpHost,
                smtpPort = providerConfig.smtpPort.toString(),
                smtpPortFallback = providerConfig.smtpPortFallback?.toString().orEmpty(),
                useTls = providerConfig.useTLS
            )
        }
    }

    /**
     * Returns the trimmed value, though its only callers here ignore the result and use it just
     * for the throw.
     */
    private fun requireText(value: String, errorMessage: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            throw AuthError.ValidationFailed(errorMessage)
        }
        return trimmed
    }

    /**
     * Accepts 1 to 65535 after trimming, e.g. " 587 " gives 587, while "0", "70000" and "abc"
     * throw.
     */
    private fun requirePort(value: String, errorMessage: String): Int {
        val parsed = value.trim().toIntOrNull()
        if (parsed == null || parsed !in 1..65535) {
            throw AuthError.ValidationFailed(errorMessage)
        }
        return parsed
    }

    /**
     * The order of the checks matters. A method conflict wins first, then a Gmail-specific hint
     * for ValidationFailed, then any AuthError's own message, and finally a generic string when a
     * non-AuthError has no message.
     */
    private fun handleFailure(error: Throwable) {
        Log.e(TAG, "Authentication failed", error)
        val message = when {
            error is AuthError.AccountMethodConflict ->
                if (error.existingIsOAuth) {
                    context.getString(R.string.error_account_conflict_oauth_exists)
                } else {
                    context.getString(R.string.error_account_conflict_app_password_exists)
                }
            error is AuthError.ValidationFailed && isGmailAppPasswordAttempt() ->
                context.getString(R.string.error_gmail_app_password_auth_failed)
            // An AuthError with a null message leaves errorMessage null while the state still
            // becomes ERROR.
            error is AuthError -> error.message
            else -> error.message ?: context.getString(R.string.error_auth_failed)
        }
        _state.value = AuthState.ERROR
        _errorMessage.value = message
    }

    /**
     * Reads the live form, not the login's snapshot, so the email detected at failure time decides
     * the Gmail hint.
     */
    private fun isGmailAppPasswordAttempt(): Boolean {
        val providerConfig = _formState.value.providerConfig ?: return false
        return providerConfig.providerType == ProviderType.GMAIL &&
            providerConfig.authType == AuthType.APP_PASSWORD
    }

    private fun setError(message: String) {
        _state.value = AuthState.ERROR
        _errorMessage.value = message
    }

    /**
     * The Nothing? return type lets validateAndDetectProvider return this call directly as its
     * AuthDestination? result.
     */
    private fun fail(message: String): Nothing? {
        setError(message)
        return null
    }

    private fun clearTransientState() {
        // Leaves a busy state alone so an in-flight login keeps showing progress, but the error
        // message is cleared either way.
        if (!_state.value.isBusy) {
            _state.value = AuthState.IDLE
        }
        _errorMessage.value = null
    }
}
