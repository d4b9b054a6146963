package no_org.com.emailchat.services

// Progress callback that ignores all updates.
private suspend fun noOpProgress(
    @Suppress("UNUSED_PARAMETER") phase: SyncPhase,
    @Suppress("UNUSED_PARAMETER") progress: Double
) = Unit
