/*
 * Reports the total media cache size, taken from the cache manager.
 */
package no_org.com.emailchat.services

internal suspend fun DataCoordinator.mediaBytes(): Long =
    mediaCacheManager.calculateTotalCacheSize()
