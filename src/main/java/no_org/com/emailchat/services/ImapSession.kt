/*
 * Combines mailbox reading and watching into one IMAP session type.
 */
package no_org.com.emailchat.services

interface ImapSession : MailboxReadSession, MailboxWatchSession
