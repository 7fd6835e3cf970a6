/*
 * Tracks one touch gesture: processMove reports each nonzero step since lastPos and keeps the
 * farthest distance from downPos. The caller must set downPos and lastPos at touch-down. reset
 * clears only tracking and maxDist.
 */
package de.allelin.app.ui.touchpad

import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot

internal class TouchTracker {
    var tracking = false
    var downPos = Offset.Zero
    var lastPos = Offset.Zero
    var maxDist = 0f
    /** Zeitstempel des Starts der aktuellen Geste. */
    var downTime = 0L

    fun processMove(x: Float, y: Float, onMove: (Float, Float) -> Unit): Offset {
        val pos = Offset(x, y)
        val dx = pos.x - lastPos.x
        val dy = pos.y - lastPos.y
        if (dx != 0f || dy != 0f) {
            onMove(dx, dy)
            lastPos = pos
        }
        // The distance is measured from downPos, not lastPos, so a drag from (0,0) to (3,4) raises
        // maxDist to 5.
        val dist = hypot((pos.x - downPos.x).toDouble(), (pos.y - downPos.y).toDouble()).toFloat()
        if (dist > maxDist) maxDist = dist
        return pos
    }

    fun reset() {
        tracking = false
        maxDist = 0f
    }
}
