package no_org.com.emailchat.services

/**
 * Which part of the mailbox a watch signal concerns. A watcher reports the folder it watches.
 */
sealed interface MailboxScope {
    data class Folder(val name: String) : MailboxScope
}
