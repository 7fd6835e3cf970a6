/*
 * Creates one Gson, one pairing manager and one discovery manager eagerly from the given context,
 * shared through App.container.
 */
package de.allelin.app

import android.content.Context
import com.google.gson.Gson
import de.allelin.app.discovery.DiscoveryManager
import de.allelin.app.net.PairingManager

class AppContainer(context: Context) {
    val gson: Gson = Gson()
    val pairingManager: PairingManager = PairingManager(context)
    val discovery: DiscoveryManager = DiscoveryManager(context)
}
