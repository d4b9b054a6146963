package no_org.com.emailchat.ui

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.icegreen.greenmail.util.GreenMail
import no_org.com.emailchat.MainActivity
import no_org.com.emailchat.R
import no_org.com.emailchat.services.MailHost

/** Steps a person takes on the app's screens, shared by the screen tests. */
internal typealias MainActivityRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

internal fun text(id: Int, vararg args: Any): String =
    ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

/** Waits for [condition] of the app's state, running the main looper (and the coroutines on it) meanwhile. */
internal fun MainActivityRule.waitFor(condition: () -> Boolean) =
    waitUntil(20_000) { waitForIdle(); condition() }

/** Waits for the app's work (sign-in, sync, and what resumes on the main looper) to show [text]. */
internal fun MainActivityRule.waitForText(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

internal fun MainActivityRule.openManualForm() {
    onNodeWithText(text(R.string.welcome_get_started_button)).performClick()
    onNodeWithText(text(R.string.provider_picker_other_email)).performClick()
}

/**
 * Fills the custom-server form with a GreenMail user and its ports; the e-mail field only when given.
 * Fields are replaced, as the form keeps what an earlier sign-in typed.
 */
internal fun MainActivityRule.fillManualForm(greenMail: GreenMail, email: String?) {
    email?.let { onNodeWithText(text(R.string.manual_login_email_label)).performTextReplacement(it) }
    onNodeWithText(text(R.string.manual_login_password_label)).performTextReplacement(MailHost.PASSWORD)
    onNodeWithText(text(R.string.manual_login_imap_host_label)).performScrollTo().performTextReplacement("localhost")
    onAllNodesWithText(text(R.string.manual_login_port_placeholder))[0].performScrollTo()
        .performTextReplacement(greenMail.imap.port.toString())
    onNodeWithText(text(R.string.manual_login_smtp_host_label)).performScrollTo().performTextReplacement("localhost")
    onAllNodesWithText(text(R.string.manual_login_port_placeholder))[1].performScrollTo()
        .performTextReplacement(greenMail.smtp.port.toString())
}

/** Signs GreenMail's user in through the welcome screen and the manual form, up to the tabs. */
internal fun MainActivityRule.signIn(greenMail: GreenMail) {
    openManualForm()
    fillManualForm(greenMail, MailHost.EMAIL)
    onNodeWithText(text(R.string.manual_login_connect_button)).performScrollTo().performClick()
    waitUntil(20_000) { onAllNodes(tab("Settings")).fetchSemanticsNodes().isNotEmpty() }
}

/** A tab of the bottom bar (the top bar may show the same title, but it does not click). */
internal fun tab(label: String) = hasText(label) and hasClickAction()
