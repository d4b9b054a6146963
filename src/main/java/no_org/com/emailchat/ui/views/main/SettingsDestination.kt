/*
 * Shows SettingsView and maps its actions. Four actions push named sub-routes onto the stack with
 * no popping, so back returns to settings. Add account and logout pass the injected callbacks
 * through unchanged. Switching account runs the suspend onSelectAccount through
 * selectAccountAction, inside a coroutine.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import no_org.com.emailchat.ui.views.settings.SettingsView
import no_org.com.emailchat.viewmodels.SettingsViewModel

// Content of the settings route in the main navigation host.
internal class SettingsDestination(
    private val settingsViewModel: SettingsViewModel,
    private val navController: NavHostController,
    private val onSelectAccount: suspend (String) -> Unit,
    private val onAddAccount: () -> Unit,
    private val onLogout: () -> Unit,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // This scope lets the suspend account switch start from the onSwitchAccount lambda. The
        // launched job is tied to this composition and is cancelled when the settings destination
        // leaves it.
        val scope = rememberCoroutineScope()
        SettingsView(
            viewModel = settingsViewModel,
            onOpenAccountSettings = { navController.navigate("account_settings") },
            onOpenNotificationSettings = { navController.navigate("notification_settings") },
            onOpenStorageSettings = { navController.navigate("storage_settings") },
            onOpenRoadmap = { navController.navigate("roadmap") },
            onSwitchAccount = { id -> scope.launch { selectAccountAction(onSelectAccount, id) } },
            onAddAccount = onAddAccount,
            onLogout = onLogout,
        )
    }
}
