/*
 * Contract for the media cache: directory access, total size, clearing, touching and deleting
 * single files, and enforcing the limit while sparing given paths.
 */
package no_org.com.emailchat.services

import java.io.File
import java.io.IOException

interface MediaCacheManagerProtocol {
    fun getCacheDirectory(): File
    @Throws(IOException::class)
    suspend fun touchCachedFile(path: String)
    suspend fun calculateTotalCacheSize(): Long
    suspend fun clearAllCachedMedia()
    @Throws(IOException::class)
    suspend fun deleteCachedFile(path: String)
    /** Enforces configured cache limit. Returns evicted file paths (canonical). */
    @Throws(IOException::class)
    suspend fun enforceCacheLimit(protectedPaths: Set<String> = emptySet()): List<String>
}
