/*
 * Abstraction for choosing one authentication scheme from an advertised list, possibly none.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.TransportAuthScheme

interface ExchangeAuthSchemeSelectorLike {
    fun selectBestScheme(advertised: List<TransportAuthScheme>): TransportAuthScheme?
}
