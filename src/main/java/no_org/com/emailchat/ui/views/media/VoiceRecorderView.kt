/*
 * Declares a parameterless composable whose body emits no UI.
 */
package no_org.com.emailchat.ui.views.media

import androidx.compose.runtime.Composable

@Composable
fun VoiceRecorderView () {

}
