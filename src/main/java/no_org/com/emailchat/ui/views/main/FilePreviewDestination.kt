/*
 * Turns the "id" route argument into an attachment UUID and hands it to FilePreviewView, together
 * with the AppGraph and a back callback. A missing or unparseable id shows only an error text and
 * no preview.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.R
import no_org.com.emailchat.models.toUuidOrNull
import no_org.com.emailchat.ui.views.media.FilePreviewView

/** Navigation destination that previews the file attachment given by the "id" argument. */
internal class FilePreviewDestination(
    private val appGraph: AppGraph,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        it: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Null when the argument is absent or when toUuidOrNull does not accept it.
        val attachmentId = entry.arguments?.getString("id")?.toUuidOrNull()
        if (attachmentId == null) {
            Text(stringResource(R.string.error_attachment_unavailable))
            return
        }
        FilePreviewView(
            appGraph = appGraph,
            attachmentId = attachmentId,
            onBack = remember(navController) {
                {
                    // The Boolean result of popBackStack is ignored; the lambda is remembered per
                    // navController.
                    navController.popBackStack()
                }
            },
        )
    }
}
