/*
 * Shows the storage settings screen for this navigation destination and hands it the settings view
 * model supplied at construction.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import no_org.com.emailchat.ui.views.settings.StorageSettingsView
import no_org.com.emailchat.viewmodels.SettingsViewModel

/** Einstellungen → Speicher. */
internal class MainTabStorageSettingsEntry(
    private val settingsViewModel: SettingsViewModel,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        // No route arguments are read, so the screen depends only on the view model.
        StorageSettingsView(
            viewModel = settingsViewModel
        )
    }
}
