package de.allelin.app.vm

import android.content.Context
import de.allelin.app.model.DeviceItem

/** Persisted display-name overrides, keyed by device id. */
object DeviceNames {
    private const val PREFS = "device_names"
    private const val PREFIX = "rename_"

    /**
     * Only non-empty String values survive, and keys lacking the prefix pass through unchanged.
     */
    fun loadAll(context: Context): Map<String, String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
            .filterValues { it is String && it.isNotEmpty() }
            .mapKeys { it.key.removePrefix(PREFIX) }
            .mapValues { it.value as String }

    fun save(context: Context, deviceId: String, name: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val clean = name.trim()
        // A blank name deletes the override, so display falls back to the device's own name.
        if (clean.isEmpty()) prefs.edit().remove(PREFIX + deviceId).apply()
        else prefs.edit().putString(PREFIX + deviceId, clean).apply()
    }

    /** Display name for a device: override if set, else the device's own name. */
    fun display(renames: Map<String, String>, device: DeviceItem): String =
        renames[device.id] ?: device.name
}
