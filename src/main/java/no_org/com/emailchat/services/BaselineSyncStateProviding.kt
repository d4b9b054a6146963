/*
 * Declares one suspending check that reports whether an account's baseline sync is complete, keyed
 * by its UUID.
 */
package no_org.com.emailchat.services

import java.util.UUID

interface BaselineSyncStateProviding {
    suspend fun isBaselineSyncComplete(accountId: UUID): Boolean
}
