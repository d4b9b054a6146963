/*
 * Pairs a pending refresh result with a Boolean stuck flag.
 */
package no_org.com.emailchat.services

import kotlinx.coroutines.CompletableDeferred

data class Snapshot(
    val pipeline: CompletableDeferred<SyncRefreshResult>,
    val isStuck: Boolean
)
