package de.allelin.app.net

/**
 * Typed WebSocket error.
 *
 * @param code The error code, or `null` when none was given.
 * @param message The human-readable error message.
 */
class WsException(val code: Int?, message: String) : Exception(message)
