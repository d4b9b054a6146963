/*
 * Appends an ImapWatchEvent to the shared list each time the watched folder reports messages added
 * or removed.
 */
package no_org.com.emailchat.services

import jakarta.mail.event.MessageCountAdapter
import jakarta.mail.event.MessageCountEvent
import org.eclipse.angus.mail.imap.IMAPFolder

class NoopCountListener(
    private val events: MutableList<ImapWatchEvent>,
    private val folder: IMAPFolder,
) : MessageCountAdapter() {
    override fun messagesAdded(event: MessageCountEvent) {
        // Exists holds the folder's current total, not the number of messages just added.
        events += ImapWatchEvent.Exists(folder.messageCount)
    }

    override fun messagesRemoved(event: MessageCountEvent) {
        // Uses the first removed message's sequence number, or 0 if the event carries none.
        val sequence = event.messages.firstOrNull()?.messageNumber ?: 0
        events += ImapWatchEvent.Expunge(sequence)
    }
}
