/*
 * Hosts the Compose UI and ties the activity lifecycle to services shared through the
 * application's graph. onCreate takes the graph from the application, builds the permission
 * requester and both view models, routes the launch intent, then sets the content. onResume marks
 * the app as in the foreground, flushes the outbox and then starts live receive. onPause reverses
 * this by pausing the watch and scheduling a background refresh.
 */
package no_org.com.emailchat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import no_org.com.emailchat.services.RefreshReason
import no_org.com.emailchat.ui.screens.AppRootScreen
import no_org.com.emailchat.ui.theme.EmailChatTheme
import no_org.com.emailchat.viewmodels.AppRootViewModel
import no_org.com.emailchat.viewmodels.AuthViewModel

class MainActivity : ComponentActivity() {
    companion object {
        const val EXTRA_ROUTE = "route"
        const val EXTRA_ACCOUNT_ID = "accountId"
        const val EXTRA_CONVERSATION_ID = "conversationId"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_CONVERSATION_TYPE = "conversationType"
    }

    private lateinit var appGraph: AppGraph
    private lateinit var appRootViewModel: AppRootViewModel
    private lateinit var authViewModel: AuthViewModel
    private lateinit var notificationPermissionRequester: ActivityNotificationPermissionRequester

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // The result may arrive before onCreate has built the requester.
            if (::notificationPermissionRequester.isInitialized) {
                notificationPermissionRequester.handlePermissionResult(granted)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appGraph = (application as EmailChatApplication).appGraph
        notificationPermissionRequester = ActivityNotificationPermissionRequester(
            this,
            notificationPermissionLauncher,
            appGraph.notificationService
        )
        // The requester is built first because the root view model is created with it.
        appRootViewModel = appGraph.makeAppRootViewModel(notificationPermissionRequester)
        authViewModel = AuthViewModel(
            applicationContext,
            appGraph.authManager
        )
        // A non-null saved state means the activity was recreated and this intent was already
        // routed, so it is skipped to avoid navigating twice.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
        enableEdgeToEdge()
        setContent {
            EmailChatTheme {
                AppRootScreen(
                    appGraph,
                    appRootViewModel,
                    authViewModel,
                    appGraph.routerState,
                    Modifier.fillMaxSize()
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this newer one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        appGraph.routerState.routeIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        appGraph.networkPathCoordinator.setForeground(true)
        // Both calls run in order in one coroutine, so receiving starts only after the outbox
        // flush returns.
        lifecycleScope.launch {
            appGraph.outboxManager.flushQueue()
            startLiveReceiveForSelectedAccount()
        }
    }

    override fun onPause() {
        super.onPause()
        appGraph.networkPathCoordinator.setForeground(false)
        lifecycleScope.launch {
            appGraph.receiveCoordinator.pauseWatch()
        }
        // This runs right away, without waiting for the launched pauseWatch to finish.
        appGraph.syncWorkScheduler.scheduleBackgroundRefresh()
    }

    private suspend fun startLiveReceiveForSelectedAccount() {
        val account = appGraph.dataStore.getSelectedAccount() ?: return
        // Until the account's baseline sync is complete, this only requests the initial sync and
        // skips live receive and refresh.
        if (!appGraph.dataCoordinator.isBaselineSyncComplete(account.id)) {
            appGraph.initialSyncCoordinator.ensureInitialSyncIfNeeded("app resume")
            return
        }
        // The suspending calls above may finish after onPause has already paused the watch, so
        // this check keeps a late start from reopening it.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        appGraph.receiveCoordinator.startOrResumeWatch(account)
        // runCatching turns a resolver failure into null, so with no credential the watch still
        // runs but no refresh is requested.
        val accessToken = runCatching {
            appGraph.credentialResolver.resolveForAccount(account)?.transportCredential
        }.getOrNull()
        if (accessToken == null) {
            return
        }
        appGraph.syncArbiter.requestRefresh(
            RefreshReason.AppResume,
            account.id,
            accessToken,
            null,
            null
        )
    }
}
