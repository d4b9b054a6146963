package no_org.com.emailchat.services

/**
 * The part of a mailbox a watch signal is about.
 */
sealed interface MailboxScope {
    data class Folder(val name: String) : MailboxScope
}
