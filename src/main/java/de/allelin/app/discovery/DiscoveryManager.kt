/*
 * Runs one of two discovery backends, chosen by a stored DiscoveryMethod, and copies that
 * backend's result list into its own StateFlow so observers follow a single source. The choice is
 * read from SharedPreferences at construction, falling back to MDNS when missing or unknown, and
 * written back on each change. start first stops both backends, then starts the selected one and
 * launches a collector on the main thread. Changing the method while a scan runs restarts it with
 * the new backend.
 */
package de.allelin.app.discovery

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Verwaltet die Auswahl und Ausführung der Discovery-Methode.
 *
 * Es läuft immer nur eine Methode gleichzeitig; sie lässt sich zur Laufzeit wechseln.
 *
 * Persistenz: Gewählte Methode als SharedPreferences (kein Secret).
 */
class DiscoveryManager(private val context: Context) {

    private val mdns      = MdnsDiscovery(context)
    private val broadcast = BroadcastDiscovery(context)

    private val _method  = MutableStateFlow(readMethod())
    val method: StateFlow<DiscoveryMethod> = _method.asStateFlow()

    /** Gemeinsame Ergebnis-Liste – wird von der aktiven Methode befüllt */
    private val _results = MutableStateFlow<List<DiscoveryResult>>(emptyList())
    val results: StateFlow<List<DiscoveryResult>> = _results.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.Main)
    private var collectJob: Job? = null

    /**
     * True exactly while a collector job exists, so stop makes it false.
     */
    val isRunning: Boolean get() = collectJob != null

    fun start() {
        stop()
        when (_method.value) {
            DiscoveryMethod.MDNS -> {
                mdns.start()
                collectJob = scope.launch {
                    // Collects until stop cancels the job.
                    mdns.results.collect { _results.value = it }
                }
            }
            DiscoveryMethod.BROADCAST -> {
                broadcast.start()
                collectJob = scope.launch {
                    broadcast.results.collect { _results.value = it }
                }
            }
        }
    }

    /**
     * Stops both backends whatever the current method is, so after a switch the old one never
     * keeps running.
     */
    fun stop() {
        collectJob?.cancel()
        collectJob = null
        mdns.stop()
        broadcast.stop()
        _results.value = emptyList()
    }

    fun setMethod(newMethod: DiscoveryMethod) {
        if (_method.value == newMethod) return
        _method.value = newMethod
        persistMethod(newMethod)
        // Falls gerade Scan aktiv: neu starten mit neuer Methode
        if (isRunning) {
            stop()
            start()
        }
    }

    private fun readMethod(): DiscoveryMethod =
        try {
            // valueOf throws for a stored name that matches no constant; the catch then returns
            // MDNS.
            DiscoveryMethod.valueOf(
                context.getSharedPreferences("phonecontrol_plain", Context.MODE_PRIVATE)
                    .getString("discovery_method", DiscoveryMethod.MDNS.name)
                    ?: DiscoveryMethod.MDNS.name
            )
        } catch (_: Exception) { DiscoveryMethod.MDNS }

    /**
     * apply writes asynchronously, and the new value is already in _method.
     */
    private fun persistMethod(method: DiscoveryMethod) {
        context.getSharedPreferences("phonecontrol_plain", Context.MODE_PRIVATE)
            .edit()
            .putString("discovery_method", method.name)
            .apply()
    }
}
