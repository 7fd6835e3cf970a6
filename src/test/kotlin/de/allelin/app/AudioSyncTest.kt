/*
 * Robolectric tests that launch MainActivity against PcServerRule's server and drive
 * AudioViewModel. Changes made on the server side through setters such as setMasterFromPc must
 * reach the audio state. Presets must save, apply and delete on both sides. Master volume and mute
 * set in the app must reach both the widget's stored values and the server. Every check polls with
 * eventually, because updates arrive asynchronously.
 */
package de.allelin.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.widget.MuteWidgetProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AudioViewModel against the stand-in: presets, pushed changes, and the widget mirror. */
@RunWith(RobolectricTestRunner::class)
class AudioSyncTest {
    @get:Rule(order = 0)
    val server = PcServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every read sees the latest state rather than a snapshot.
     */
    private val audio get() = rule.vm<AudioViewModel>().state.value

    private fun connectedAudioVM(): AudioViewModel {
        rule.waitConnected()
        // Waits for the server's starting values (master 0.5, at least one player) before any test
        // acts.
        rule.eventually { audio.master.value == 0.5f && audio.players.isNotEmpty() }
        return rule.vm()
    }

    @Test
    fun presets_saveListApplyDelete() {
        val vm = connectedAudioVM()
        // The preset records the current values: master 0.5 and, as the later check shows, mixer
        // 1234 at 0.8.
        vm.savePreset("Abend")
        rule.eventually { vm.presets.value == listOf("Abend") }
        server.pc.setMasterFromPc(0.2f)
        server.pc.setMixerFromPc("1234", volume = 0.1f)
        rule.eventually { audio.master.value == 0.2f }
        // Applying the preset must restore both values that the server changed in the meantime.
        vm.applyPreset("Abend")
        rule.eventually { audio.master.value == 0.5f && audio.mixers.first { it.id == "1234" }.volume == 0.8f }
        vm.deletePreset("Abend")
        // Deleting must empty both the app's list and the server's.
        rule.eventually { vm.presets.value.isEmpty() && server.pc.presets.isEmpty() }
    }

    @Test
    fun pushedChanges_updateTheAudioState() {
        val vm = connectedAudioVM()
        val pc = server.pc
        pc.setMasterFromPc(0.3f, muted = true)
        rule.eventually { audio.master.value == 0.3f && audio.master.muted }
        pc.setMixerFromPc("2345", volume = 0.2f, muted = true)
        rule.eventually { audio.mixers.first { it.id == "2345" }.let { it.volume == 0.2f && it.muted } }
        pc.setDeviceFromPc("out-headset", volume = 0.9f)
        pc.setDefaultDeviceFromPc("out-headset")
        rule.eventually { audio.outputDevices.let { o -> o.defaultId == "out-headset" && o.devices.first { it.id == "out-headset" }.volume == 0.9f } }
        pc.setDefaultDeviceFromPc("in-headset")
        rule.eventually { audio.inputDevices.defaultId == "in-headset" }
        pc.setPlayerStateFromPc("spotify", "playing")
        rule.eventually { audio.players.single().state == "playing" }
        // This seek is expected to be refused, which must set seekFailedMsg.
        vm.mediaSetPosition("spotify", 10_000_000)
        rule.eventually { vm.seekFailedMsg.value != null }
    }

    @Test
    fun appMasterChanges_reachTheWidget() {
        val vm = connectedAudioVM()
        vm.setMasterVolume(0.35f)
        // Both the widget's stored volume and the server must reflect the app's change.
        rule.eventually { MuteWidgetProvider.loadVolume(rule.activity) == 0.35f && server.pc.masterVolume == 0.35f }
        vm.setMuted(true)
        rule.eventually { MuteWidgetProvider.loadMuted(rule.activity) && server.pc.muted }
    }
}
