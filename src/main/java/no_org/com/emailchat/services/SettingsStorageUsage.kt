/*
 * Gives an account's message and media storage sizes in bytes, plus their sum.
 */
package no_org.com.emailchat.services

data class SettingsStorageUsage(
    val messageBytes: Long,
    val mediaBytes: Long
) {
    val totalBytes: Long
        get() = messageBytes + mediaBytes
}
