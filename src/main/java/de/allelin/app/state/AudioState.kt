/*
 * Gathers audio values into one immutable snapshot; the data class copy makes changed versions.
 */
package de.allelin.app.state

import de.allelin.app.model.DevicesResult
import de.allelin.app.model.MasterVolume
import de.allelin.app.model.MixerItem
import de.allelin.app.model.PlayerItem
import de.allelin.app.model.SystemStatus

/**
 * Every field has a default, so AudioState() gives empty lists, no status and no error.
 */
data class AudioState(
    val master: MasterVolume = MasterVolume(),
    val mixers: List<MixerItem> = emptyList(),
    val outputDevices: DevicesResult = DevicesResult(),
    val inputDevices: DevicesResult = DevicesResult(),
    val systemStatus: SystemStatus? = null,
    val players: List<PlayerItem> = emptyList(),
    val lastError: String? = null
)
