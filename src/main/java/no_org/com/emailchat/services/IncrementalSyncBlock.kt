package no_org.com.emailchat.services

/**
 * Private to this file; the incremental pass is just the shared incremental loop.
 */
private suspend fun SyncEngine.incrementalSyncBlock() {
    runIncrementalLoop()
}
