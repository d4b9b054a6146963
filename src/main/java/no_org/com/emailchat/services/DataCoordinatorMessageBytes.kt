/*
 * Returns the DAO's estimate of stored message bytes for one account.
 */
package no_org.com.emailchat.services

import java.util.UUID

internal suspend fun DataCoordinator.messageBytes(accountId: UUID): Long =
    database.messageDao().estimateStoredMessageBytes(accountId)
