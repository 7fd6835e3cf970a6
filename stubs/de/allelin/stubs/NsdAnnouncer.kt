// Stand-in for the mDNS network under Robolectric: ShadowNsdManager only records listeners, so
// this plays the answers a real network would give to discoverServices and resolveService.
package de.allelin.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/**
 * Announces one service to the app's NSD listeners: onServiceFound to every discovery listener of
 * the type, then onServiceResolved (host, port) to the resolve listeners the app registers for it.
 */
object NsdAnnouncer {

    /**
     * Returns true once the service was found and resolved. Waits up to [timeoutMs] for the app to
     * start discovery and, after the find, to ask for the resolve; false if it never did.
     */
    fun answer(
        context: Context,
        serviceType: String,
        name: String,
        host: String,
        port: Int,
        timeoutMs: Long = 5_000,
    ): Boolean {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val shadow = Shadow.extract<ShadowNsdManager>(nsd)
        val found = NsdServiceInfo().apply {
            serviceName = name
            this.serviceType = serviceType
        }
        val discovery = waitFor(timeoutMs) { shadow.getDiscoveryListeners(serviceType) } ?: return false
        discovery.forEach { it.onServiceFound(found) }
        // The shadow keys resolve requests by name and type, so any info the app builds matches.
        val resolve = waitFor(timeoutMs) { shadow.getResolveListeners(found) } ?: return false
        val resolved = NsdServiceInfo().apply {
            serviceName = name
            this.serviceType = serviceType
            this.host = InetAddress.getByName(host)
            this.port = port
        }
        resolve.forEach { listener ->
            // A real NsdManager forgets the listener once it answered, so the app may reuse it;
            // the shadow keeps it, and its own removal method is not public.
            runCatching {
                ShadowNsdManager::class.java
                    .getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener::class.java)
                    .apply { isAccessible = true }
                    .invoke(shadow, listener)
            }
            listener.onServiceResolved(resolved)
        }
        idleIfMain()
        return true
    }

    private fun <T> waitFor(timeoutMs: Long, get: () -> List<T>?): List<T>? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The app may register from a posted task or a coroutine, so the main looper must run.
            idleIfMain()
            get()?.takeIf { it.isNotEmpty() }?.let { return it }
            if (System.currentTimeMillis() >= deadline) return null
            Thread.sleep(20)
        }
    }

    private fun idleIfMain() {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
    }
}
