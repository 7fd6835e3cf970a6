/*
 * Draws a status dot in a row that shows connected only while the connection state is Connected.
 * Reading State.value makes it recompose on each change.
 */
package de.allelin.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import de.allelin.app.state.ConnectionState

internal class ConnectionStatusDotContent(
    private val connection: State<ConnectionState>,
) {
    @Composable
    operator fun RowScope.invoke() {
        val connected = connection.value is ConnectionState.Connected
        StatusDot(connected = connected)
    }
}
