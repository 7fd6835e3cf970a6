package de.allelin.app.discovery

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// PLACEHOLDER: replaced by the real implementation.
class MdnsDiscovery(private val context: Context) {
    val results: StateFlow<List<DiscoveryResult>> = MutableStateFlow(emptyList())
    fun start() {}
    fun stop() {}
}
