/*
 * Pushes each emitted master volume to the widget through MuteWidgetProvider.syncFromApp. It
 * passes the view model's app, the mute flag and the level, and repeated values are pushed too.
 */
package de.allelin.app.vm

import de.allelin.app.model.MasterVolume
import de.allelin.app.widget.MuteWidgetProvider
import kotlinx.coroutines.flow.FlowCollector

/**
 * Spiegelt Master-Volume-Änderungen der App in das Widget.
 */
internal class WidgetSyncCollector(private val model: AudioViewModel) :
    FlowCollector<MasterVolume> {
    override suspend fun emit(value: MasterVolume) {
        MuteWidgetProvider.syncFromApp(model.app, value.muted, value.value)
    }
}
