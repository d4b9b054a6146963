/*
 * True only for standard-mail-family accounts that send over SMTP.
 */
@file:JvmName("AccountEntityKt")

package no_org.com.emailchat.models

fun AccountEntity.isStandardMailSmtpRoute(): Boolean {
    return serverFamily == ServerFamily.STANDARD_MAIL &&
        sendTransport == SendTransportType.SMTP
}
