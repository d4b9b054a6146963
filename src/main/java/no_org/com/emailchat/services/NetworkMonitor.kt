/*
 * Publishes the device's default network state as a StateFlow, seeded with a snapshot taken at
 * construction. The init block registers a default-network callback. Its availability, capability
 * and loss events each replace the value with a fresh snapshot, so collectors see the latest state
 * and currentStatus reads that same value synchronously. Snapshots map the platform capabilities
 * to connectivity, validation, metering and transport kinds.
 */
package no_org.com.emailchat.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkMonitor(
    context: Context
) : NetworkStatusProviding {
    /**
     * Must be declared before _status because property initialisers run in order and the initial
     * snapshot queries this manager. The non-null assertion throws at construction if the service
     * is unavailable.
     */
    private val connectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)!!

    private val _status = MutableStateFlow(snapshotStatus())
    val status: StateFlow<NetworkStatus> = _status.asStateFlow()

    override val currentStatus: NetworkStatus
        get() = _status.value

    init {
        connectivityManager.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // This event carries no capabilities, so they are queried for the given
                    // network.
                    _status.value = snapshotStatus(network)
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    _status.value = snapshotStatus(network, networkCapabilities)
                }

                override fun onLost(network: Network) {
                    // After a loss the snapshot falls back to whatever active network remains;
                    // with none left, the status is disconnected.
                    _status.value = snapshotStatus()
                }
            }
        )
    }

    /**
     * The capabilities default is computed from the network argument, so passing only a network
     * queries that network's capabilities.
     */
    private fun snapshotStatus(
        network: Network? = connectivityManager.activeNetwork,
        capabilities: NetworkCapabilities? = network?.let(connectivityManager::getNetworkCapabilities)
    ): NetworkStatus {
        val transports = buildSet {
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                add(NetworkTransport.WIFI)
            }
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                add(NetworkTransport.CELLULAR)
            }
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                add(NetworkTransport.ETHERNET)
            }
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                add(NetworkTransport.VPN)
            }
            // Capabilities with none of the four listed transports are tagged OTHER; with no
            // capabilities the set stays empty.
            if (isEmpty() && capabilities != null) {
                add(NetworkTransport.OTHER)
            }
        }

        // Connected means both a network and its capabilities are known. Metering is read from the
        // active network rather than the network argument.
        return NetworkStatus(
            isConnected = network != null && capabilities != null,
            isValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            isMetered = connectivityManager.isActiveNetworkMetered,
            transports = transports
        )
    }
}
