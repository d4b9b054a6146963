/*
 * Pairs an optional set of mailbox names with a slow-tier flag.
 */
package no_org.com.emailchat.services

data class ExchangeLivePollDecision(
    val targetMailboxes: Set<String>?,
    val includesSlowTier: Boolean,
)
