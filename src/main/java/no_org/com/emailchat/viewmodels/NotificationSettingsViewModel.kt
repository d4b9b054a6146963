/*
 * Backs a notification settings screen for one account. It exposes whether the system lets this
 * app post notifications and which conversations are muted, and both are loaded at construction.
 * Unmuting writes through the data provider and then reloads the list. The screen can also send
 * the user to the system notification settings for this app.
 */
package no_org.com.emailchat.viewmodels

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.services.SettingsDataProviding

class NotificationSettingsViewModel(
    private val context: Context,
    private val accountId: UUID,
    private val dataProvider: SettingsDataProviding
) : ViewModel() {

    private val _hasPermission = MutableStateFlow(false)
    val hasPermission: StateFlow<Boolean> = _hasPermission.asStateFlow()

    private val _mutedConversations = MutableStateFlow<List<ConversationEntity>>(emptyList())
    val mutedConversations: StateFlow<List<ConversationEntity>> = _mutedConversations.asStateFlow()

    init {
        checkPermissionStatus()
        loadMutedConversations()
    }

    fun checkPermissionStatus() {
        // Read once here, not observed, so a caller must invoke this again to pick up changes made
        // in system settings.
        _hasPermission.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun loadMutedConversations() {
        viewModelScope.launch {
            // Each call launches its own coroutine, so overlapping loads may finish in any order,
            // and the last to finish wins.
            _mutedConversations.value = dataProvider.getMutedConversations(accountId)
        }
    }

    fun unmuteConversation(conversationId: UUID) {
        viewModelScope.launch {
            dataProvider.setConversationMuted(conversationId, false)
            // The reload runs only after the write completes because both are in the same
            // coroutine.
            loadMutedConversations()
        }
    }

    fun navigateToOsSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            // Required when starting an activity from a Context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
