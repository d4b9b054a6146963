/*
 * Abstraction over probing an endpoint for its advertised authentication schemes.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.TransportAuthScheme

interface EwsCapabilityProbeLike {
    suspend fun probe(endpoint: String): List<TransportAuthScheme>
}
