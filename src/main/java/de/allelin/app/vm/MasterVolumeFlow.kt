/*
 * Maps each AudioState from the source to its master volume. It emits one value per source state,
 * repeats included, with no buffering.
 */
package de.allelin.app.vm

import de.allelin.app.model.MasterVolume
import de.allelin.app.state.AudioState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MasterVolumeFlow(private val source: Flow<AudioState>) :
    Flow<MasterVolume> {
    override suspend fun collect(collector: FlowCollector<MasterVolume>) {
        source.collect { state -> collector.emit(state.master) }
    }
}
