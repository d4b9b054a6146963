/*
 * Hands a downloaded attachment to other apps. Both entry points turn its local path into a
 * content URI through the app's FileProvider. They then start an activity with read access granted
 * on that URI, and turn any failure into a short toast instead of a crash. A missing handler app
 * gets its own message; any other failure gets the general share error.
 */
package no_org.com.emailchat.ui.views.media

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import no_org.com.emailchat.R
import no_org.com.emailchat.services.MaterializedAttachment

/** The manifest's FileProvider; xml/file_paths covers media_cache and composer_staging. */
private const val FILE_PROVIDER_AUTHORITY = "no_org.com.emailchat.fileprovider"

/** Offers the attachment to other apps through the share sheet titled [chooserTitle]. */
internal fun shareAttachment(context: Context, attachment: MaterializedAttachment, chooserTitle: String) {
    // The URI is built inside runCatching too, so a path the provider cannot map ends in the error
    // toast like a failed start.
    val failure = runCatching {
        val send = Intent(Intent.ACTION_SEND)
            .setType(attachment.mimeType)
            .putExtra(Intent.EXTRA_STREAM, contentUri(context, attachment))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, chooserTitle))
    }.exceptionOrNull() ?: return
    // ActivityNotFoundException means no installed app accepts this type. Every other exception
    // falls to the general error text.
    val message = if (failure is ActivityNotFoundException) {
        R.string.file_preview_no_app_share
    } else {
        R.string.file_preview_share_error
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** Opens the attachment in an app that views its type. */
internal fun openAttachment(context: Context, attachment: MaterializedAttachment) {
    val failure = runCatching {
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri(context, attachment), attachment.mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(view)
    }.exceptionOrNull() ?: return
    val message = if (failure is ActivityNotFoundException) {
        R.string.file_preview_no_app_open
    } else {
        R.string.file_preview_share_error
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * getUriForFile maps the file only when it sits under a root configured for this authority; for
 * any other path it throws.
 */
private fun contentUri(context: Context, attachment: MaterializedAttachment) =
    FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, File(attachment.localPath))
