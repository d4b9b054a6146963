/*
 * Pairs the message body text with its EWSBodyKind format.
 */
package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.EWSBodyKind

data class EwsItemBody(val kind: EWSBodyKind, val content: String)
