/*
 * Keeps a directory of cached media files in the app's private files directory. It builds file
 * paths for new attachments, measures and clears the cache, and touches or deletes a single file
 * only after checking that it resolves inside that directory. Eviction uses a file's modification
 * time as its last use, so touchCachedFile is what keeps a file in use from being evicted first.
 * The size limit comes from a lambda that is read on each enforceCacheLimit call, so a changed
 * setting applies from the next call.
 */
package no_org.com.emailchat.services

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID

class MediaCacheManager(
    private val context: Context,
    private val cacheLimitMB: () -> Int = { DEFAULT_CACHE_LIMIT_MB },
) : MediaCacheManagerProtocol {

    // The directory is created when first needed; every method reaches it through here, so it
    // exists before any walk or path join.
    override fun getCacheDirectory(): File = File(context.filesDir, CACHE_DIR_NAME).also { dir ->
        if (!dir.exists()) dir.mkdirs()
    }

    // Slashes, colons and backslashes become underscores, so the name cannot add path segments,
    // and a blank name becomes "attachment"; e.g. " a/b.jpg " for id X gives X_a_b.jpg.
    @Throws(IOException::class)
    fun newCacheFilePath(attachmentId: UUID, fileName: String): String {
        val cacheDir = getCacheDirectory()
        val safeName = fileName.trim()
            .replace(Regex("[/:\\\\]"), "_")
            .ifBlank { "attachment" }
        val destination = File(cacheDir, "${attachmentId}_$safeName")
        return destination.canonicalPath
    }

    override suspend fun calculateTotalCacheSize(): Long =
        getCacheDirectory().walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }

    override suspend fun clearAllCachedMedia() {
        getCacheDirectory().walkTopDown().filter { it.isFile }.forEach { it.delete() }
    }

    @Throws(IOException::class)
    override suspend fun deleteCachedFile(path: String) {
        val file = File(path)
        // A path outside the cache fails the check with IllegalStateException; only resolving the
        // canonical path throws IOException.
        validateInCache(file)
        file.delete()
    }

    @Throws(IOException::class)
    override suspend fun touchCachedFile(path: String) {
        val file = File(path)
        validateInCache(file)
        file.setLastModified(System.currentTimeMillis())
    }

    /**
     * Evicts least-recently-used non-protected files until cache size is below
     * [EVICTION_TARGET_RATIO] of the configured limit. Returns evicted file paths (canonical).
     */
    @Throws(IOException::class)
    override suspend fun enforceCacheLimit(protectedPaths: Set<String>): List<String> {
        // E.g. 500 MB is 524,288,000 bytes, and the 0.8 target is 419,430,400.
        val limitBytes = cacheLimitMB().toLong() * 1024L * 1024L
        val files = getCacheDirectory().walkTopDown().filter { it.isFile }.toList()
        var totalSize = files.sumOf { it.length() }

        // Nothing is evicted at or under the limit; once over it, files go until the total reaches
        // the lower target.
        if (totalSize <= limitBytes) return emptyList()

        val targetBytes = (limitBytes * EVICTION_TARGET_RATIO).toLong()

        class FileInfo(val file: File) {
            val canonicalPath = file.canonicalPath
            val length = file.length()
            val lastModified = file.lastModified()
        }

        val fileInfos = files.map { file -> FileInfo(file) }

        // Protected paths match only in canonical form, as newCacheFilePath returns; the oldest
        // modification time comes first.
        val evictable = fileInfos
            .filter { it.canonicalPath !in protectedPaths }
            .sortedBy { it.lastModified }

        val evicted = mutableListOf<String>()
        // If protected files alone exceed the target, every evictable file goes and the total
        // stays above it.
        for (info in evictable) {
            if (totalSize <= targetBytes) break
            info.file.delete()
            totalSize -= info.length
            evicted.add(info.canonicalPath)
        }
        return evicted
    }

    @Throws(IOException::class)
    private fun validateInCache(file: File) {
        val cacheCanonical = getCacheDirectory().canonicalPath
        val fileCanonical = file.canonicalPath
        // Appending the separator keeps a sibling such as media_cache2 from passing the prefix
        // test.
        check(fileCanonical == cacheCanonical || fileCanonical.startsWith(cacheCanonical + File.separator)) {
            "File outside managed cache directory: ${file.path}"
        }
    }

    companion object {
        const val DEFAULT_CACHE_LIMIT_MB = 500
        private const val CACHE_DIR_NAME = "media_cache"
        private const val EVICTION_TARGET_RATIO = 0.8f
    }
}
