/*
 * Signs an email account in and saves it. Each entry point checks that the device is online and
 * that the email is valid, then builds an AuthSessionDraft holding either an app password or OAuth
 * tokens. It passes the draft to finalizeAuthentication, which rejects a scheme conflict with a
 * stored account, validates connectivity, saves the account row and its credential, and updates
 * the selected account. Interactive OAuth takes two calls on the same instance, in order.
 * beginOAuthAuthorization records a pending authorization in an instance field, and
 * completeOAuthAuthorization consumes it with the activity result. Provider detection and
 * bootstrap only normalize or validate the email before delegating.
 */
package no_org.com.emailchat.services

import android.content.Intent
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.AuthType
import no_org.com.emailchat.models.ExchangeBootstrapMetadata
import no_org.com.emailchat.models.ProviderConfig
import java.util.Locale
import java.util.UUID

class AuthManager(
    private val accountDao: AccountDao,
    private val appSettings: AppSettings,
    private val credentialStore: SecureCredentialStore,
    private val networkMonitor: NetworkMonitor,
    private val providerDetector: ProviderDetector,
    private val bootstrapper: AccountBootstrapper,
    private val connectivityValidator: AccountConnectivityValidator,
    private val oauthInteractiveSession: OAuthInteractiveSession,
    private val oauthHttpClient: OAuthHttpClient,
) {
    /**
     * Holds the one in-flight interactive OAuth authorization between begin and complete. A new
     * begin overwrites it, and complete clears it on every path once it has been checked.
     */
    private var pendingOAuthAuthorization: PendingOAuthAuthorization? = null

    fun detectProvider(email: String): ProviderConfig? = providerDetector.detect(normalizeEmail(email))

    /**
     * An invalid address throws AuthError.InvalidEmail before the bootstrapper is called.
     */
    suspend fun bootstrap(
        email: String,
        manualOverrides: ManualConnectionOverrides? = null,
    ): AccountBootstrapResult = bootstrapper.bootstrap(validateEmail(email), manualOverrides)

    suspend fun authenticateWithAppPassword(
        email: String,
        password: String,
        providerConfig: ProviderConfig,
        displayName: String? = null,
        loginUsername: String? = null,
        selectAccountAfterSave: Boolean = true,
    ): FinalizedAuthSession {
        // This trimmed value only feeds the profile's loginUsernameHint. The raw loginUsername is
        // passed on and trimmed again by the overload, so both end up with the same value.
        val resolvedLoginUsername = loginUsername
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return authenticateWithAppPassword(
            email = email,
            password = password,
            profile = providerConfig.asResolvedAccountProfile(loginUsernameHint = resolvedLoginUsername),
            exchangeMetadata = null,
            displayName = displayName,
            loginUsername = loginUsername,
            selectAccountAfterSave = selectAccountAfterSave,
        )
    }

    suspend fun authenticateWithAppPassword(
        email: String,
        password: String,
        profile: ResolvedAccountProfile,
        exchangeMetadata: ExchangeBootstrapMetadata?,
        displayName: String? = null,
        loginUsername: String? = null,
        selectAccountAfterSave: Boolean = true,
    ): FinalizedAuthSession {
        Log.d(TAG, "Entered authenticateWithAppPassword provider=${profile.displayName} serverFamily=${profile.serverFamily} email=$email")
        // The online check runs before email validation, so an offline call with a bad address
        // reports NetworkUnavailable rather than InvalidEmail.
        ensureOnline()
        val normalizedEmail = validateEmail(email)
        // The trimmed password is what gets validated and stored, so a password consisting only of
        // spaces is rejected.
        val trimmedPassword = password.trim()
        if (trimmedPassword.isEmpty()) {
            Log.w(TAG, "App password is empty")
            throw AuthError.MissingPassword()
        }

        // An explicit login username wins over the profile hint. If both are blank, it stays null,
        // and the stored credential later falls back to the email address.
        val resolvedLoginUsername = loginUsername
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: profile.loginUsernameHint?.trim()?.takeIf { it.isNotEmpty() }
        val draft = AuthSessionDraft(
            emailAddress = normalizedEmail,
            displayName = displayName.normalizedDisplayName(normalizedEmail),
            resolvedProfile = profile,
            exchangeMetadata = exchangeMetadata,
            credentialMaterial = AuthCredentialMaterial.Password(trimmedPassword),
            loginUsername = resolvedLoginUsername,
        )
        Log.d(TAG, "Building auth draft loginUsername=${draft.loginUsername ?: normalizedEmail}")
        return finalizeAuthentication(
            draft = draft,
            selectAccountAfterSave = selectAccountAfterSave,
        )
    }

    /**
     * Not suspending and persists nothing. The caller must launch the returned start and pass its
     * activity result to completeOAuthAuthorization.
     */
    fun beginOAuthAuthorization(
        email: String,
        providerConfig: ProviderConfig,
        selectAccountAfterSave: Boolean = true,
    ): OAuthAuthorizationStart {
        Log.d(TAG, "Entered beginOAuthAuthorization provider=${providerConfig.displayName} email=$email")
        ensureOnline()
        val normalizedEmail = validateEmail(email)
        if (providerConfig.authType != AuthType.OAUTH2) {
            Log.w(TAG, "OAuth requested for non-OAuth provider=${providerConfig.displayName}")
            throw AuthError.ProviderNotSupported("${providerConfig.displayName} uses app-password login.")
        }

        // Provider metadata, including the client id checked later against the ID token, is looked
        // up by provider type.
        val providerMetadata = OAuthProviderRegistry.metadataFor(providerConfig.providerType)
        val authorizationStart = oauthInteractiveSession.makeAuthorizationStart(
            providerMetadata = providerMetadata,
            loginHint = normalizedEmail,
        )
        // Replaces any earlier pending authorization, so only the latest start can be completed.
        // This path never carries a login hint or exchange metadata.
        pendingOAuthAuthorization = PendingOAuthAuthorization(
            resolvedProfile = providerConfig.asResolvedAccountProfile(),
            exchangeMetadata = null,
            start = authorizationStart,
            selectAccountAfterSave = selectAccountAfterSave,
        )
        return authorizationStart
    }

    suspend fun completeOAuthAuthorization(
        resultCode: Int,
        resultData: Intent?,
    ): FinalizedAuthSession {
        // A non-OK result or missing intent discards the pending state before throwing Cancelled,
        // so a stale start cannot be completed afterwards.
        if (resultCode != android.app.Activity.RESULT_OK || resultData == null) {
            pendingOAuthAuthorization = null
            throw AuthError.Cancelled()
        }
        val pending = pendingOAuthAuthorization ?: throw AuthError.InvalidOAuthState()

        // Cleared before the network check and token exchange, so any failure from here on
        // requires a new beginOAuthAuthorization.
        pendingOAuthAuthorization = null
        ensureOnline()

        val response = oauthInteractiveSession.authorizationResponseFromIntent(resultData)
        // A response whose state value differs from the one generated for the stored start is
        // rejected.
        if (response.request.state != pending.start.authorizationRequest.state) {
            throw AuthError.InvalidOAuthState()
        }
        val authorizationCode = response.authorizationCode
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw AuthError.MissingAuthorizationCode()
        // The PKCE code verifier comes from the request echoed in the response; a missing or blank
        // verifier counts as an invalid state.
        val codeVerifier = response.request.codeVerifier
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw AuthError.InvalidOAuthState()

        // The scope string from the response is split on whitespace to form fallback scopes, so
        // "mail  profile" gives ["mail", "profile"], and no scope gives an empty list.
        val tokenSet = oauthHttpClient.exchangeAuthorizationCode(
            providerMetadata = pending.start.providerMetadata,
            authorizationCode = authorizationCode,
            redirectUri = response.request.redirectUri.toString(),
            codeVerifier = codeVerifier,
            fallbackScopes = response.scope?.let { rawScope ->
                splitScopeValues(rawScope)
            } ?: emptyList(),
        )

        // The saved email and display name come from the validated token identity, not from the
        // address given to beginOAuthAuthorization. That identity email is not passed through
        // validateEmail.
        val identity = GoogleIdTokenValidator.validate(
            tokenSet = tokenSet,
            expectedClientId = pending.start.providerMetadata.clientId,
        )

        return finalizeAuthentication(
            draft = AuthSessionDraft(
                emailAddress = identity.emailAddress,
                displayName = identity.displayName.normalizedDisplayName(identity.emailAddress),
                resolvedProfile = pending.resolvedProfile,
                exchangeMetadata = pending.exchangeMetadata,
                credentialMaterial = AuthCredentialMaterial.OAuth(tokenSet),
                loginUsername = null,
            ),
            selectAccountAfterSave = pending.selectAccountAfterSave,
        )
    }

    /**
     * Accepts tokens obtained elsewhere. Only the access token is checked for blankness; refresh
     * data and scopes are stored as given.
     */
    suspend fun authenticateWithOAuthToken(
        email: String,
        tokenSet: OAuthTokenSet,
        providerConfig: ProviderConfig,
        displayName: String? = null,
        loginUsername: String? = null,
        selectAccountAfterSave: Boolean = true,
    ): FinalizedAuthSession {
        Log.d(TAG, "Entered authenticateWithOAuthToken provider=${providerConfig.displayName} email=$email")
        ensureOnline()
        val normalizedEmail = validateEmail(email)
        if (providerConfig.authType != AuthType.OAUTH2) {
            Log.w(TAG, "OAuth requested for non-OAuth provider=${providerConfig.displayName}")
            throw AuthError.ProviderNotSupported("${providerConfig.displayName} does not use OAuth.")
        }
        if (tokenSet.accessToken.isBlank()) {
            Log.w(TAG, "OAuth access token is missing")
            throw AuthError.ValidationFailed("OAuth access token is missing.")
        }
        Log.d(TAG, "Building OAuth auth draft")
        return finalizeAuthentication(
            draft = AuthSessionDraft(
                emailAddress = normalizedEmail,
                displayName = displayName.normalizedDisplayName(normalizedEmail),
                resolvedProfile = providerConfig.asResolvedAccountProfile(loginUsernameHint = loginUsername?.trim()?.takeIf { it.isNotEmpty() }),
                exchangeMetadata = null,
                credentialMaterial = AuthCredentialMaterial.OAuth(tokenSet),
                loginUsername = loginUsername?.trim()?.takeIf { it.isNotEmpty() },
            ),
            selectAccountAfterSave = selectAccountAfterSave,
        )
    }

    /**
     * Runs entirely on Dispatchers.IO. The steps run in this order: conflict check, connectivity
     * validation, selection bookkeeping, account row, credential, then settings.
     */
    private suspend fun finalizeAuthentication(
        draft: AuthSessionDraft,
        selectAccountAfterSave: Boolean,
    ): FinalizedAuthSession {
        return withContext(Dispatchers.IO) {
            val existingAccount = accountDao.getAccountByEmailAndProvider(
                emailAddress = draft.emailAddress,
                providerType = draft.resolvedProfile.providerType,
            )
            // An account with the same email and provider but a different receive auth scheme is
            // refused. For example, an account stored with XOAUTH2 and re-added with a password
            // profile yields existingIsOAuth = true.
            if (
                existingAccount != null &&
                existingAccount.receiveAuthScheme != draft.resolvedProfile.receiveAuthScheme
            ) {
                Log.w(
                    TAG,
                    "Account method conflict email=${draft.emailAddress} existing=${existingAccount.receiveAuthScheme} requested=${draft.resolvedProfile.receiveAuthScheme}",
                )
                throw AuthError.AccountMethodConflict(
                    existingIsOAuth = existingAccount.receiveAuthScheme == no_org.com.emailchat.models.TransportAuthScheme.XOAUTH2,
                )
            }

            Log.d(TAG, "Starting connectivity validation provider=${draft.resolvedProfile.displayName}")
            (draft.credentialMaterial as? AuthCredentialMaterial.OAuth)?.let { oauth ->
                Log.d(TAG, "OAuth granted scopes=${oauth.tokenSet.grantedScopes} loginIdentity=${draft.loginUsername ?: draft.emailAddress}")
            }
            // Nothing has been written yet, so if validation throws, the database and settings
            // stay as they were.
            val validationResult = connectivityValidator.validateConnectivity(draft)
            Log.d(TAG, "Connectivity validation completed sentFolderName=${validationResult.sentFolderName}")
            // Remember the current selection so it can be restored when the new account is not selected.
            val previouslySelectedAccountId = if (selectAccountAfterSave) {
                null
            } else {
                appSettings.selectedAccountId.first()
            }
            // Clearing happens before the insert so that the new row, saved with isActive true, is
            // not cleared along with the others.
            if (selectAccountAfterSave) {
                accountDao.clearActiveAccountSelection()
            }

            // Re-authenticating an existing account keeps its id, so the row and credential are
            // written under the same key.
            val accountId = existingAccount?.id ?: UUID.randomUUID()
            Log.d(TAG, "Persisting account accountId=$accountId email=${draft.emailAddress}")
            val resolvedProfile = draft.resolvedProfile
            // A stored SMTP port override survives re-authentication. isActive stays true for an
            // already-active account even when it is not selected. The validated sent folder wins
            // over the profile's folder name.
            val persistedAccount = AccountEntity(
                id = accountId,
                emailAddress = draft.emailAddress,
                displayName = draft.displayName,
                imapHost = resolvedProfile.imapHost,
                imapPort = resolvedProfile.imapPort,
                smtpHost = resolvedProfile.smtpHost,
                smtpPort = resolvedProfile.smtpPort,
                smtpPortFallback = resolvedProfile.smtpPortFallback,
                smtpPortOverride = existingAccount?.smtpPortOverride,
                credentialKind = draft.credentialMaterial.credentialKind,
                providerType = resolvedProfile.providerType,
                serverFamily = resolvedProfile.serverFamily,
                receiveTransport = resolvedProfile.receiveTransport,
                sendTransport = resolvedProfile.sendTransport,
                receiveAuthScheme = resolvedProfile.receiveAuthScheme,
                sendAuthScheme = resolvedProfile.sendAuthScheme,
                ewsEndpointUrl = resolvedProfile.ewsEndpointUrl,
                autodiscoverEndpointUrl = resolvedProfile.autodiscoverEndpointUrl,
                exchangeMetadata = draft.exchangeMetadata,
                isActive = selectAccountAfterSave || existingAccount?.isActive == true,
                sentFolderName = validationResult.sentFolderName ?: resolvedProfile.sentFolderName,
                loginUsername = draft.loginUsername
                    ?: resolvedProfile.loginUsernameHint
                    ?: existingAccount?.loginUsername,
            )

            // The account row is written before the credential. If the credential store throws,
            // the row stays saved without a matching credential.
            accountDao.insertAccount(persistedAccount)
            when (val credentialMaterial = draft.credentialMaterial) {
                is AuthCredentialMaterial.Password -> {
                    credentialStore.storePasswordCredential(
                        accountId = persistedAccount.id,
                        credential = PasswordCredential(
                            username = draft.loginUsername ?: draft.resolvedProfile.loginUsernameHint ?: draft.emailAddress,
                            password = credentialMaterial.value,
                        ),
                    )
                }

                is AuthCredentialMaterial.OAuth -> {
                    credentialStore.storeOAuthTokenSet(
                        accountId = persistedAccount.id,
                        tokenSet = credentialMaterial.tokenSet,
                    )
                }
            }

            // Selecting the account also marks onboarding complete. Otherwise the selection read
            // before any writes is restored, and nothing is set if none existed.
            if (selectAccountAfterSave) {
                appSettings.setSelectedAccountId(persistedAccount.id)
                appSettings.setHasCompletedOnboarding(true)
            } else {
                previouslySelectedAccountId?.let { appSettings.setSelectedAccountId(it) }
            }
            Log.d(TAG, "Authentication completed successfully accountId=${persistedAccount.id}")

            FinalizedAuthSession(
                account = persistedAccount,
                credentialMaterial = draft.credentialMaterial,
            )
        }
    }

    /**
     * Checks the monitor's current snapshot only and does not wait for connectivity to return.
     */
    private fun ensureOnline() {
        if (!networkMonitor.currentStatus.isOnline) {
            Log.w(TAG, "Authentication requested while offline")
            throw AuthError.NetworkUnavailable()
        }
    }

    /**
     * Returns the normalized form, so every draft built from a caller-supplied address stores it
     * trimmed and lowercased.
     */
    private fun validateEmail(email: String): String {
        val normalized = normalizeEmail(email)
        if (!EMAIL_ADDRESS_REGEX.matches(normalized)) {
            Log.w(TAG, "Invalid email format email=$normalized")
            throw AuthError.InvalidEmail()
        }
        return normalized
    }

    /**
     * Locale.US keeps lowercasing independent of the device locale, avoiding mappings such as the
     * Turkish dotless i.
     */
    private fun normalizeEmail(email: String): String =
        email.trim().lowercase(Locale.US)

    private fun String?.normalizedDisplayName(email: String): String =
        this?.trim()?.takeIf { it.isNotEmpty() } ?: email.substringBefore('@')

    /**
     * Splits on runs of whitespace and drops empty pieces; "  a   b " gives ["a", "b"].
     */
    private fun splitScopeValues(scope: String): List<String> =
        scope.trim()
            .split(Regex("\\s+"))
            .mapNotNull { value ->
                value.trim().takeIf { it.isNotEmpty() }
            }

    /**
     * Every profile built here is standard mail over IMAP and SMTP with no sent folder name, and
     * only the hosts, ports, auth schemes and TLS flag come from the config.
     */
    private fun ProviderConfig.asResolvedAccountProfile(
        loginUsernameHint: String? = null,
    ): ResolvedAccountProfile = ResolvedAccountProfile(
        providerType = providerType,
        displayName = displayName,
        serverFamily = no_org.com.emailchat.models.ServerFamily.STANDARD_MAIL,
        receiveTransport = no_org.com.emailchat.models.ReceiveTransportType.IMAP,
        sendTransport = no_org.com.emailchat.models.SendTransportType.SMTP,
        receiveAuthScheme = receiveAuthScheme,
        sendAuthScheme = sendAuthScheme,
        imapHost = imapHost,
        imapPort = imapPort,
        smtpHost = smtpHost,
        smtpPort = smtpPort,
        smtpPortFallback = smtpPortFallback,
        loginUsernameHint = loginUsernameHint,
        sentFolderName = null,
        useTls = useTLS,
    )

    /**
     * Snapshot of what begin knew, carried over so that complete saves the account with the same
     * profile and selection choice.
     */
    private data class PendingOAuthAuthorization(
        val resolvedProfile: ResolvedAccountProfile,
        val exchangeMetadata: ExchangeBootstrapMetadata?,
        val start: OAuthAuthorizationStart,
        val selectAccountAfterSave: Boolean,
    )

    companion object {
        private const val TAG = "EmailChatAuth"
    }
}
