/*
 * Holds the resolved connection settings for one mail account (transports, auth schemes, hosts,
 * ports, optional endpoints) and turns them into a ProviderConfig via asProviderConfig.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AuthType
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.models.ReceiveTransportType
import no_org.com.emailchat.models.SendTransportType
import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.models.TransportAuthScheme

/**
 * Only providerType through smtpPort are required; by default the fallback port and endpoints are
 * null and TLS, manual sent append and transport validation are on.
 */
data class ResolvedAccountProfile(
    val providerType: ProviderType,
    val displayName: String,
    val serverFamily: ServerFamily,
    val receiveTransport: ReceiveTransportType,
    val sendTransport: SendTransportType,
    val receiveAuthScheme: TransportAuthScheme,
    val sendAuthScheme: TransportAuthScheme,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpPortFallback: Int? = null,
    val ewsEndpointUrl: String? = null,
    val autodiscoverEndpointUrl: String? = null,
    val loginUsernameHint: String? = null,
    val sentFolderName: String? = null,
    val supportsManualSentAppend: Boolean = true,
    val supportsTransportValidation: Boolean = true,
    val useTls: Boolean = true
) {
    /**
     * Passes an empty list as the third argument and drops server family, transports, endpoints,
     * username hint and sent folder.
     */
    fun asProviderConfig(): ProviderConfig = ProviderConfig(
        providerType = providerType,
        displayName = displayName,
        emptyList(),
        imapHost = imapHost,
        imapPort = imapPort,
        smtpHost = smtpHost,
        smtpPort = smtpPort,
        smtpPortFallback = smtpPortFallback,
        authType = when (receiveAuthScheme) {
            // authType follows the receive scheme alone: XOAUTH2 gives OAUTH2 and any other scheme
            // gives APP_PASSWORD, whatever sendAuthScheme is.
            TransportAuthScheme.XOAUTH2 -> AuthType.OAUTH2
            else -> AuthType.APP_PASSWORD
        },
        receiveAuthScheme = receiveAuthScheme,
        sendAuthScheme = sendAuthScheme,
        useTLS = useTls
    )
}
