/*
 * Asks the initial sync coordinator to run again, labelled as a user retry.
 */
package no_org.com.emailchat.ui.views.main

import no_org.com.emailchat.AppGraph

internal suspend fun retryInitialSync(appGraph: AppGraph) {
    appGraph.initialSyncCoordinator.ensureInitialSyncIfNeeded(reason = "user retry")
}
