package no_org.com.emailchat

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.Uri
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.icegreen.greenmail.util.GreenMail
import kotlin.concurrent.thread
import no_org.com.emailchat.services.EmailChatDatabase
import no_org.com.emailchat.services.MailHost
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of running the app under Robolectric, as a rule that wraps the activity's: GreenMail
 * with one user on loopback, the keystore stand-in and a validated network (MailHost), WorkManager
 * set up as androidx.startup sets it up on a device, and a browser for the OAuth sign-in. The app's
 * database is a singleton of this JVM, so it is emptied before the run and closed after it: each run
 * starts as a fresh install, and the app objects of an earlier run stop writing into a later one.
 */
class AppHost : ExternalResource() {
    lateinit var greenMail: GreenMail
        private set
    val app: EmailChatApplication get() = ApplicationProvider.getApplicationContext()
    val appGraph: AppGraph get() = app.appGraph

    override fun before() {
        greenMail = MailHost.startGreenMail()
        MailHost.prepareDevice(app)
        if (!WorkManager.isInitialized()) {
            AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        }
        installBrowser()
        // Room refuses to run this on the main thread, which is the test's.
        thread { appGraph.database.clearAllTables() }.join()
    }

    override fun after() {
        greenMail.stop()
        val instance = EmailChatDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as EmailChatDatabase?)?.close()
        instance.set(null, null)
    }

    /** A package that views http and https links, as AppAuth looks for one to show the sign-in page. */
    private fun installBrowser() {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(
            PackageInfo().apply {
                packageName = BROWSER
                @Suppress("DEPRECATION")
                signatures = arrayOf(Signature("00"))
            },
        )
        val query = Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE)
        @Suppress("DEPRECATION")
        packageManager.addResolveInfoForIntent(
            query,
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = BROWSER; name = "$BROWSER.Browser" }
                filter = IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addDataScheme("http")
                    addDataScheme("https")
                }
            },
        )
        packageManager.addActivityIfNotPresent(ComponentName(BROWSER, "$BROWSER.Browser"))
    }

    private companion object {
        const val BROWSER = "org.example.browser"
    }
}
