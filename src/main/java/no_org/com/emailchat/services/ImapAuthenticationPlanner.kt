package no_org.com.emailchat.services

import no_org.com.emailchat.models.TransportAuthScheme

/**
 * The IMAP login a sign-in draft asks for.
 */
internal data class ImapAuthenticationPlan(
    val transportAuthScheme: TransportAuthScheme,
    val loginIdentity: String,
    val credential: String,
)

internal object ImapAuthenticationPlanner {
    /**
     * Logs in with the receive scheme of the resolved profile, as the draft's login username or,
     * when there is none, its address. The credential is the password or the OAuth access token.
     */
    fun plan(draft: AuthSessionDraft): ImapAuthenticationPlan = ImapAuthenticationPlan(
        transportAuthScheme = draft.resolvedProfile.receiveAuthScheme,
        loginIdentity = draft.loginUsername ?: draft.emailAddress,
        credential = draft.transportCredential,
    )
}
