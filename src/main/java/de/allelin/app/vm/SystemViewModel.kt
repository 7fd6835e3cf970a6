package de.allelin.app.vm

import android.app.Application
import androidx.lifecycle.ViewModel
import com.google.gson.JsonElement
import de.allelin.app.model.SystemStatus

// PLACEHOLDER: replaced by the real implementation.
class SystemViewModel(private val app: Application, private val connVM: ConnectionViewModel) : ViewModel() {
    fun handleEvent(name: String, data: JsonElement) {}
    fun loadInitialState(audioVM: AudioViewModel) { audioVM.loadInitialState(this) }
    fun updateStatus(status: SystemStatus) {}
    fun cancelSleepTimer() {}
}
