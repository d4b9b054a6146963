/*
 * Names the three modes in which mail receiving can run.
 */
package no_org.com.emailchat.services

enum class ReceiveMode {
    IDLE,

    NOOP,

    EXCHANGE_POLL,
}
