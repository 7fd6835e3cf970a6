package de.allelin.app.model

/**
 * Current system status of the connected server.
 */
data class SystemStatus(
    val hostname: String? = null,
    val osVersion: String? = null,
    val uptimeSec: Long = 0,
    val cpuPercent: Float = 0f,
    val ramUsedMb: Long = 0,
    val ramTotalMb: Long = 0,
)
