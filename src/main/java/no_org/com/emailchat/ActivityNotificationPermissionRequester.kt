/*
 * Asks for the notification permission on Android 13 and later, launching the request at most once
 * per session and suspending each caller until the result arrives. requestPermission launches the
 * request and waits on a shared deferred. handlePermissionResult completes that deferred and
 * clears it, so callers stay suspended until it is called.
 */
package no_org.com.emailchat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no_org.com.emailchat.services.NotificationService
import no_org.com.emailchat.viewmodels.NotificationPermissionRequesting

internal class ActivityNotificationPermissionRequester(
    private val activity: ComponentActivity,
    private val launcher: ActivityResultLauncher<String>,
    private val notificationService: NotificationService
) : NotificationPermissionRequesting {
    private var pendingRequest: CompletableDeferred<Unit>? = null
    /**
     * Set at the first launch and never reset, so once that request ends every later call returns
     * early.
     */
    private var hasRequestedInSession = false

    override suspend fun requestPermission() {
        // Before API 33 notifications need no runtime grant, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // A caller arriving while the request is open goes on to wait for it below.
        if (hasRequestedInSession && pendingRequest == null) return
        if (!notificationService.shouldRequestNotificationPermission()) return

        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return

        val existing = pendingRequest
        if (existing != null) {
            existing.await()
            return
        }

        val deferred = CompletableDeferred<Unit>()
        // Stored before launching so a second caller finds it and waits instead of launching
        // again.
        pendingRequest = deferred
        hasRequestedInSession = true

        withContext(Dispatchers.Main.immediate) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        deferred.await()
    }

    fun handlePermissionResult(@Suppress("UNUSED_PARAMETER") granted: Boolean) {
        // Completes the request whatever the result, so callers stop waiting.
        pendingRequest?.complete(Unit)
        pendingRequest = null
    }
}
