/*
 * Holds the EWS MessageDisposition values that are passed as plain strings to createItem.
 */
package no_org.com.emailchat.services.exchange

object EwsMessageDisposition {
    const val SEND_ONLY: String = "SendOnly"
    const val SAVE_ONLY: String = "SaveOnly"
    const val SEND_AND_SAVE_COPY: String = "SendAndSaveCopy"
}
