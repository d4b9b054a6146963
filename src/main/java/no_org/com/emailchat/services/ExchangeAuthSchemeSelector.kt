/*
 * Picks one advertised scheme by fixed preference: NTLM, then Basic, then OAuth, otherwise the
 * first one listed, and null for an empty list. For example, [EWS_NEGOTIATE, EWS_BASIC] gives
 * EWS_BASIC.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.TransportAuthScheme

class ExchangeAuthSchemeSelector : ExchangeAuthSchemeSelectorLike {
    override fun selectBestScheme(advertised: List<TransportAuthScheme>): TransportAuthScheme? = when {
        TransportAuthScheme.EWS_NTLM in advertised -> TransportAuthScheme.EWS_NTLM
        TransportAuthScheme.EWS_BASIC in advertised -> TransportAuthScheme.EWS_BASIC
        TransportAuthScheme.EWS_OAUTH in advertised -> TransportAuthScheme.EWS_OAUTH
        else -> advertised.firstOrNull()
    }
}
