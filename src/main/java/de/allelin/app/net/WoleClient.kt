package de.allelin.app.net

import de.allelin.app.diag.DiagLogger
import de.allelin.app.model.WoleGateway

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends a single POST /wake request to the WoleGateway. No heartbeat,
 * no state — one request, one response. Auth via the X-Wake-Token
 * header.
 *
 * The token is treated as a secret: it is never written to the diag
 * buffer or any log line. Only URL, HTTP status and the result type
 * are ever logged.
 */
class WoleClient {

    /**
     * Result of a single /wake attempt, modelled so callers never
     * have to parse strings:
     * - [Ok]            HTTP 200
     * - [RateLimited]   HTTP 429
     * - [AuthFailed]    HTTP 401
     * - [ServerError]   any other HTTP status
     * - [Unreachable]   request failed — gateway not reachable
     */
    sealed class WakeResult {
        data object Ok : WakeResult()
        data object RateLimited : WakeResult()
        data object AuthFailed : WakeResult()
        data class ServerError(val code: Int) : WakeResult()
        data class Unreachable(val detail: String) : WakeResult()
    }

    /**
     * @throws nothing — every failure is mapped to a [WakeResult]
     *   variant so the UI never catches transport exceptions.
     */
    suspend fun wake(gw: WoleGateway): WakeResult = withContext(Dispatchers.IO) {
        // IPv6 literals must be bracketed in URLs.
        val urlHost = if (gw.host.contains(":")) "[${gw.host}]" else gw.host
        val url = "http://$urlHost:${gw.port}/wake"
        try {
            val request = Request.Builder()
                .url(url)
                .header("X-Wake-Token", gw.token)
                .post("".toRequestBody())
                .build()
            WsClient.sharedClient.newCall(request).execute().use { resp ->
                val result: WakeResult = when (resp.code) {
                    200 -> WakeResult.Ok
                    401 -> WakeResult.AuthFailed
                    429 -> WakeResult.RateLimited
                    else -> WakeResult.ServerError(resp.code)
                }
                val level = if (result is WakeResult.Ok) "D" else "W"
                DiagLogger.log(
                    level,
                    "WoleClient",
                    "wake $url → HTTP ${resp.code} (${result::class.java.simpleName})",
                )
                result
            }
        } catch (e: Exception) {
            // Token is never included in the message.
            val detail = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}"
            DiagLogger.log(
                "E",
                "WoleClient",
                "wake FAILED: $detail",
            )
            WakeResult.Unreachable(detail)
        }
    }
}
