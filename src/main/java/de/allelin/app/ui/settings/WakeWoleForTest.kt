/*
 * Suspends on a wake request to a gateway, then turns the result into a localized message and
 * stores it in the state holder for display.
 */
package de.allelin.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import de.allelin.app.R
import de.allelin.app.model.WoleGateway
import de.allelin.app.net.WoleClient

internal suspend fun wakeWoleForTest(
    client: WoleClient,
    gateway: WoleGateway,
    ctx: Context,
    testResult: MutableState<String?>,
) {
    val res = client.wake(gateway)
    // Every listed result type maps to its own message, and a server error puts its code into the
    // text.
    val text = when (res) {
        is WoleClient.WakeResult.Ok -> ctx.getString(R.string.wole_test_woken)
        is WoleClient.WakeResult.AuthFailed -> ctx.getString(R.string.wole_test_bad_token)
        is WoleClient.WakeResult.RateLimited -> ctx.getString(R.string.wole_test_rate_limited)
        is WoleClient.WakeResult.ServerError ->
            ctx.getString(R.string.wole_test_server, res.code)

        is WoleClient.WakeResult.Unreachable -> ctx.getString(R.string.wole_test_fail)
    }
    testResult.value = text
}
