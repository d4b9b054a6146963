/*
 * Lists the three notification states a message may record; MessageEntity leaves this null by
 * default.
 */
package no_org.com.emailchat.models

enum class NotificationDeliveryState {
    RESERVED,
    POSTED,
    SUPPRESSED,
}
