package de.allelin.app.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * mDNS/DNS-SD-basierte Server-Discovery über Androids NsdManager.
 *
 * Jeder gefundene Dienst vom Typ [SERVICE_TYPE] wird aufgelöst und als
 * DiscoveryResult gemeldet.
 */
class MdnsDiscovery(private val context: Context) {

    private val _results = MutableStateFlow<List<DiscoveryResult>>(emptyList())
    val results: StateFlow<List<DiscoveryResult>> = _results.asStateFlow()

    private val nsd get() = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /** The listener of the running browse; NsdManager refuses to reuse one, so each start() makes its own. */
    @Volatile private var listener: NsdManager.DiscoveryListener? = null

    private val seen = mutableMapOf<String, DiscoveryResult>()

    fun start() {
        stop()
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Nothing was registered, so stop() must not try to unregister it.
                if (listener === this) listener = null
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // NsdManager takes a listener for one resolve only, so every service gets its own.
                nsd.resolveService(serviceInfo, resolveListener(this))
            }
        }
        listener = l
        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (_: Exception) {
            listener = null
        }
    }

    private fun resolveListener(owner: NsdManager.DiscoveryListener) = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            val host = serviceInfo.host?.hostAddress ?: return
            // A resolve that finishes after stop() or a newer start() belongs to an ended browse.
            if (listener !== owner) return
            val key = "$host:${serviceInfo.port}"
            synchronized(seen) {
                seen[key] = DiscoveryResult(serviceInfo.serviceName, host, serviceInfo.port)
                _results.value = seen.values.toList()
            }
        }
    }

    fun stop() {
        val old = listener
        listener = null
        try { old?.let { nsd.stopServiceDiscovery(it) } } catch (_: Exception) {}
        synchronized(seen) { seen.clear() }
        _results.value = emptyList()
    }

    companion object {
        const val SERVICE_TYPE = "_phonecontrol._tcp."
    }
}
