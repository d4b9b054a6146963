package no_org.com.emailchat.ui.views.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Defines the four main tabs, each pairing a navigation route, a display label and a Material
 * icon. The tab routes use a "tab_" prefix and are kept separate from the screen routes built in
 * AppDestination.
 */
internal enum class MainTab(val route: String, val label: String, val icon: ImageVector) {
    CHATS("tab_chats", "Chats", Icons.AutoMirrored.Filled.Message),
    GROUPS("tab_groups", "Groups", Icons.Filled.Group),
    CHANNELS("tab_channels", "Channels", Icons.Filled.Campaign),
    SETTINGS("tab_settings", "Settings", Icons.Filled.Settings),
}
