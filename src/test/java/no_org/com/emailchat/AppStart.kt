package no_org.com.emailchat

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ActivityScenario
import java.io.File
import no_org.com.emailchat.services.MailHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.ews.EwsStandIn

/**
 * The start (README): the host's part and no more. GreenMail with one user and the EWS stand-in with
 * one mailbox on loopback, the device as AppHost prepares it, then MainActivity as the launcher
 * starts it, and a PNG of the screen it shows in target/screens/. Not one of the tests: it runs
 * only when named (`-Dtest=AppStart`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val host = AppHost()

    @Test
    fun start() {
        EwsStandIn().use { ews ->
            ews.addMailbox(MailHost.EMAIL, MailHost.PASSWORD)
            println("GreenMail: ${MailHost.EMAIL} / ${MailHost.PASSWORD}, IMAP localhost:${host.greenMail.imap.port}, SMTP localhost:${host.greenMail.smtp.port}")
            println("EWS stand-in: ${ews.ewsUrl} (autodiscover ${ews.autodiscoverUrl})")
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                ShadowLooper.idleMainLooper()
                scenario.onActivity { activity ->
                    val png = File("target/screens/start.png").absoluteFile
                    png.parentFile!!.mkdirs()
                    png.outputStream().use { windowPicture(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screen: $png")
                }
            }
        }
    }

    /** The window as drawn (PixelCopy renders it through the hardware renderer, see the pom's argLine). */
    private fun windowPicture(activity: MainActivity): Bitmap {
        val window = activity.window
        val picture = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, picture, { result = it }, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        assertEquals(PixelCopy.SUCCESS, result)
        return picture
    }
}
