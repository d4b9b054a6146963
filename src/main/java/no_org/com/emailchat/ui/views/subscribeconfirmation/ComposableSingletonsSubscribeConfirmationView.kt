/*
 * Holds three composable lambdas, each rendering one localized string as plain Text. Their
 * RowScope receiver matches the content slot of a Material3 Button, so each can be passed straight
 * in as a button label.
 */
package no_org.com.emailchat.ui.views.subscribeconfirmation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no_org.com.emailchat.R

object ComposableSingletonsSubscribeConfirmationView {
    /**
     * Each label is stored in a val, so every read returns the same lambda instance instead of
     * building a new one.
     */
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.action_cancel)
        )
    }
    internal val subscribeLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.subscribe_button_title)
        )
    }
    internal val openChannelLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.subscribe_open_channel)
        )
    }
}
