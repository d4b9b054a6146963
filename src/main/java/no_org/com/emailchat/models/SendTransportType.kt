/*
 * Lists the two transports a message can be sent over: SMTP or EWS.
 */
package no_org.com.emailchat.models

enum class SendTransportType {
    SMTP,
    EWS
}
