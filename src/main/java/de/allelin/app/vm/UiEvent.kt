package de.allelin.app.vm

/**
 * One-shot message for the UI, collected by MainScreen and shown as a snackbar. Every event is
 * either a plain [Snackbar] or an [Undoable] one with an action, so the collector shows them all.
 */
sealed class UiEvent {
    open class Snackbar(val message: String) : UiEvent()

    open class Undoable(
        val message: String,
        val undoLabel: String,
        val undoAction: (() -> Unit)?,
    ) : UiEvent()

    class Info(message: String) : Snackbar(message)

    class Action(message: String, label: String, action: () -> Unit) : Undoable(message, label, action)

    companion object {
        /** An error with a label carries its action as an undoable snackbar; without, a plain one. */
        fun Error(message: String, label: String? = null, action: (() -> Unit)? = null): UiEvent =
            if (label != null) Undoable(message, label, action) else Snackbar(message)
    }
}
