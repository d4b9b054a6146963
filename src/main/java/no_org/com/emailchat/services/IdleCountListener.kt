/*
 * Turns message-count notifications from one IMAP folder into ImapWatchEvent entries appended to a
 * list that the caller supplies.
 */
package no_org.com.emailchat.services

import jakarta.mail.event.MessageCountAdapter
import jakarta.mail.event.MessageCountEvent
import org.eclipse.angus.mail.imap.IMAPFolder

class IdleCountListener(
    private val events: MutableList<ImapWatchEvent>,
    private val folder: IMAPFolder,
) : MessageCountAdapter() {
    override fun messagesAdded(event: MessageCountEvent) {
        events += ImapWatchEvent.Exists(folder.messageCount)
    }

    override fun messagesRemoved(event: MessageCountEvent) {
        // Only the first removed message's number is kept; an event with no messages records 0.
        val sequence = event.messages.firstOrNull()?.messageNumber ?: 0
        events += ImapWatchEvent.Expunge(sequence)
    }
}
