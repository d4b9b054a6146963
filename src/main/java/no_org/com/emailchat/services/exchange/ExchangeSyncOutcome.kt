package no_org.com.emailchat.services.exchange

/** Counts from one EWS sync run; the initial sync reports no updates or deletions. */
data class ExchangeSyncOutcome(
    val processedFolders: Int,
    val persistedMessages: Int,
    val updatedMessages: Int,
    val deletedCount: Int,
)
