package de.allelin.app.model

/**
 * The server-side sleep-timer state. [endsAtMs] is the absolute end time and [serverTimeMs]
 * the server's clock at snapshot time; [fired] tells whether the action has run.
 */
data class SleepTimerState(
    val active: Boolean = false,
    val action: String? = null,
    val remainingSec: Long? = null,
    val totalSec: Long? = null,
    val endsAtMs: Long? = null,
    val serverTimeMs: Long? = null,
    val fired: Boolean? = null,
)
