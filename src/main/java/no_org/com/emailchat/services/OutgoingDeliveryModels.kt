/*
 * Defines an account predicate for the standard-mail SMTP send route.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.SendTransportType
import no_org.com.emailchat.models.ServerFamily

/**
 * Both must hold: standard-mail family with another transport, or SMTP on another family, returns
 * false.
 */
fun AccountEntity.isStandardMailSmtpRoute(): Boolean {
    return serverFamily == ServerFamily.STANDARD_MAIL && sendTransport == SendTransportType.SMTP
}
