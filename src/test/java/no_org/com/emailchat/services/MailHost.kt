package no_org.com.emailchat.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.util.concurrent.TimeUnit
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.stubs.AndroidKeyStoreStandIn
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part of the mail tests: GreenMail in-process on loopback (plain IMAP with IDLE and
 * SMTP, free ports), the keystore stand-in, and a network the app sees as online.
 */
internal object MailHost {
    const val EMAIL = "tester@example.test"
    const val PASSWORD = "secret-1"

    fun startGreenMail(): GreenMail = GreenMail(
        ServerSetup.dynamicPort(
            arrayOf(
                ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP),
                ServerSetup(0, "localhost", ServerSetup.PROTOCOL_IMAP),
            ),
        ),
    ).apply {
        start()
        setUser(EMAIL, EMAIL, PASSWORD)
    }

    fun prepareDevice(context: Context) {
        AndroidKeyStoreStandIn.install()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** AppGraph's exchangeHttpClient: 8-second timeouts, redirects handed to the caller. */
    fun exchangeHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /** The account row AuthManager stores for a plain IMAP/SMTP server. */
    fun account(greenMail: GreenMail) = AccountEntity(
        emailAddress = EMAIL,
        displayName = "Tester",
        imapHost = "localhost",
        imapPort = greenMail.imap.port,
        smtpHost = "localhost",
        smtpPort = greenMail.smtp.port,
        providerType = ProviderType.CUSTOM,
    )
}
