/*
 * Drives MainActivity through onboarding under Robolectric, with the AppHost rule around the
 * compose rule so that the activity starts against the host's GreenMail server and appGraph. The
 * tests cover the first screen, a manual sign-in, a rejected address and the Gmail OAuth hand-off.
 * Each one judges the outcome by what the app stored or launched, not only by what it drew: the
 * selected account in the data store, or the intent the activity started.
 */
package no_org.com.emailchat.ui

import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import no_org.com.emailchat.AppHost
import no_org.com.emailchat.MainActivity
import no_org.com.emailchat.R
import no_org.com.emailchat.services.MailHost.EMAIL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun aFreshStartShowsTheWelcomeScreen() {
        compose.onNodeWithText(text(R.string.app_name)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.welcome_get_started_button)).assertIsDisplayed()
    }

    @Test
    fun manualSignInOpensTheMainTabsWithThatAccountSelected() {
        compose.signIn(host.greenMail)

        // Reading the selected account back shows that the manual settings were saved, not only
        // accepted. Both the address and the IMAP port must match the GreenMail server.
        val selected = runBlocking { host.appGraph.dataStore.getSelectedAccount() }
        assertEquals(EMAIL, selected?.emailAddress)
        assertEquals(host.greenMail.imap.port, selected?.imapPort)
    }

    @Test
    fun withoutAValidAddressTheFormStaysWithItsError() {
        compose.openManualForm()
        // With email = null, the server fields are filled but the address stays empty. The
        // disabled Connect button below is therefore due to the missing address alone.
        compose.fillManualForm(host.greenMail, email = null)
        val connect = compose.onNodeWithText(text(R.string.manual_login_connect_button)).performScrollTo()
        connect.assertIsNotEnabled()

        // An address with no domain enables Connect, so the error that follows comes from the
        // validation run on submit.
        compose.onNodeWithText(text(R.string.manual_login_email_label)).performScrollTo().performTextInput("tester")
        connect.performScrollTo().performClick()

        compose.waitForText("Enter a valid email address.")
        compose.onNodeWithText(text(R.string.manual_login_custom_config_title)).performScrollTo().assertIsDisplayed()
        // The form is still on screen and no account is selected, so nothing was stored.
        assertNull(runBlocking { host.appGraph.dataStore.getSelectedAccount() })
    }

    @Test
    fun gmailOAuthLaunchesTheAuthorizationIntent() {
        compose.onNodeWithText(text(R.string.welcome_get_started_button)).performClick()
        compose.onNodeWithText("Gmail").performClick()
        compose.onNodeWithText(text(R.string.auth_method_oauth_google_option)).performClick()
        compose.onNodeWithText(text(R.string.oauth_email_label)).performTextInput("someone@gmail.com")
        compose.onNodeWithText(text(R.string.oauth_continue_format, "Gmail")).performScrollTo().performClick()

        // The authorization activity is started asynchronously. Polling with peek first avoids
        // taking nextStartedActivityForResult before Robolectric has recorded the start.
        compose.waitFor { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val launched = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals("net.openid.appauth.AuthorizationManagementActivity", launched.component?.className)
        @Suppress("DEPRECATION")
        val authorization = launched.getParcelableExtra<android.content.Intent>("authIntent")!!.data!!
        assertEquals("accounts.google.com", authorization.host)
        assertEquals("test-client-id.apps.googleusercontent.com", authorization.getQueryParameter("client_id"))
        assertEquals("someone@gmail.com", authorization.getQueryParameter("login_hint"))
        assertEquals(Uri.parse("no_org.com.emailchat:/oauth2redirect"), Uri.parse(authorization.getQueryParameter("redirect_uri")))
    }
}
