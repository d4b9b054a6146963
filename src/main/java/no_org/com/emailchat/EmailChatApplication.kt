/*
 * Installs the mail encoding setup, builds the app-wide AppGraph, then registers notification
 * channels and starts the network path coordinator at process start.
 */
package no_org.com.emailchat

import android.app.Application
import no_org.com.emailchat.services.MailEncodingSetup

class EmailChatApplication : Application() {
    lateinit var appGraph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        MailEncodingSetup.install()
        appGraph = AppGraph(applicationContext)
        appGraph.notificationService.registerNotificationChannels()
        appGraph.networkPathCoordinator.start()
    }
}
