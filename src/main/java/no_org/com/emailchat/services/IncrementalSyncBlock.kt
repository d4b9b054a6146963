package no_org.com.emailchat.services

/**
 * The incremental pass is just the shared incremental loop.
 */
internal suspend fun SyncEngine.incrementalSyncBlock() {
    runIncrementalLoop()
}
