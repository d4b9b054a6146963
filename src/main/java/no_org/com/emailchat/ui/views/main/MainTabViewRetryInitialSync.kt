package no_org.com.emailchat.ui.views.main

import no_org.com.emailchat.AppGraph

/**
 * Suspends until ensureInitialSyncIfNeeded returns, so callers need a coroutine.
 */
internal suspend fun MainTabView(appGraph: AppGraph) {
    appGraph.initialSyncCoordinator.ensureInitialSyncIfNeeded(reason = "user retry")
}
