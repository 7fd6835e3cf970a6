/*
 * Turns finger movement on a pad into mouse input for an InputViewModel, with three mouse buttons,
 * a sensitivity slider and a centre button. handleTouch feeds each MotionEvent to a remembered
 * TouchTracker. A down starts tracking, moves go through processMove to inputVM.onMove, and a
 * short still touch becomes click(1). Moves and ups that come without a tracked down are ignored.
 * A local dot follows the touch as an offset from the pad's centre. The Switch drives
 * inputVM.active, and that flag enables the pad, slider and buttons.
 */
package de.allelin.app.ui.touchpad

import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import de.allelin.app.R
import de.allelin.app.state.ConnectionState
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.InputViewModel

/**
 * Both limits are strict upper bounds, so a touch that moves exactly 20 px or lasts exactly 250 ms
 * is not a tap.
 */
private const val TAP_MAX_DISTANCE_PX = 20f
private const val TAP_MAX_DURATION_MS = 250L

/**
 * Reads active and cursorPos from inputVM and connectionState from connVM as Compose state, so
 * every emission recomposes the screen. The pointerInteropFilter used on the pad is why the
 * experimental opt-in is needed.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TouchpadScreen(connVM: ConnectionViewModel, inputVM: InputViewModel) {
    val active by inputVM.active.collectAsState()
    val connectionState by connVM.connectionState.collectAsState()
    val cursorPos by inputVM.cursorPos.collectAsState()
    // Local copy seeded once from inputVM.sensitivity, so the label and slider recompose; every
    // slider change writes both copies.
    var sensitivity by remember { mutableFloatStateOf(inputVM.sensitivity) }
    val haptic = LocalHapticFeedback.current
    // Pixel offset of the dot from the pad's centre. It stays zero until the first touch.
    var cursorOffset by remember { mutableStateOf(Offset.Zero) }
    // Set by onSizeChanged. It stays Offset.Zero until the pad has been measured.
    var padCentre by remember { mutableStateOf(Offset.Zero) }
    // Remembered so its tracking state lasts across recompositions between the events of one
    // gesture.
    val tracker = remember { TouchTracker() }

    // Refresh input status once if the touchpad is already active
    LaunchedEffect(Unit) {
        // Reads active only on the first composition; later toggles do not rerun this effect.
        if (active) inputVM.refreshStatus()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.touchpad_active),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // The coordinate label and its spacer appear only while inputVM reports a non-null
            // position.
            cursorPos?.let { c ->
                Text(
                    "(${c.first}, ${c.second})",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.width(8.dp))
            }
            // The user can only toggle while connected, but a touchpad that is already active
            // stays on when the connection drops.
            Switch(
                checked = active,
                onCheckedChange = { inputVM.setActive(it) },
                enabled = connectionState is ConnectionState.Connected,
            )
        }

        // Colours follow active. Touches reach handleTouch with pad-local coordinates, and
        // cursorOffset becomes the touch point minus the centre. For example, a 400×300 px pad has
        // its centre at (200, 150), so a touch at (250, 150) puts the dot 50 px right of centre.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.6f)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (active) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant
                )
                .border(
                    2.dp,
                    if (active) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline,
                    RoundedCornerShape(16.dp),
                )
                .pointerInteropFilter { ev -> handleTouch(tracker, inputVM, haptic, active, { cursorOffset = it - padCentre }, ev) }
                .onSizeChanged { padCentre = Offset(it.width / 2f, it.height / 2f) },
            contentAlignment = Alignment.Center,
        ) {
            // Simulated cursor dot, moved in pixels from the centre, where it starts
            Box(
                modifier = Modifier
                    .offset { cursorOffset.round() }
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)),
            )
            Text(
                stringResource(R.string.touchpad_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Text(
            stringResource(R.string.touchpad_hint_pc_mouse),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )

        // Sensitivity slider
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.touchpad_sensitivity),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "%.2f".format(sensitivity),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Disabled while the touchpad is inactive, so sensitivity can only change while input is
        // being sent.
        Slider(
            value = sensitivity,
            onValueChange = {
                sensitivity = it
                inputVM.sensitivity = it
            },
            enabled = active,
            valueRange = InputViewModel.MIN_SENSITIVITY..InputViewModel.MAX_SENSITIVITY,
            // 14 steps between the ends make 0.25 steps, so the default 1.0 is one of them.
            steps = 14,
        )

        // Mouse buttons row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Each button sends a named press with true on touch-down and the matching release
            // with false, so the host sees a held button for as long as the finger stays down.
            TouchpadButton(
                "L",
                active,
                onDown = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); inputVM.button("left", true) },
                onUp = { inputVM.button("left", false) },
            )
            TouchpadButton(
                "M",
                active,
                onDown = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); inputVM.button("middle", true) },
                onUp = { inputVM.button("middle", false) },
            )
            TouchpadButton(
                "R",
                active,
                onDown = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); inputVM.button("right", true) },
                onUp = { inputVM.button("right", false) },
            )
        }

        // Center button
        Button(
            onClick = { inputVM.centerCursor() },
            enabled = active,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            Text(stringResource(R.string.touchpad_center))
        }
    }
}

/**
 * Square mouse button that reports press and release separately instead of a single click.
 * isPressed drives the highlight colour between onDown and onUp.
 */
@Composable
private fun TouchpadButton(
    text: String,
    enabled: Boolean,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    var isPressed by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                when {
                    !enabled -> MaterialTheme.colorScheme.surfaceVariant
                    isPressed -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.secondaryContainer
                }
            )
            .pointerInput(enabled) {
                // pointerInput is keyed on enabled, so the block restarts on each toggle; when
                // disabled it installs no detector and touches do nothing.
                if (!enabled) return@pointerInput
                // onDown fires as soon as the finger lands; a normal release ends in onTap and a
                // cancelled press ends in the branch below, so onUp follows onDown on either path.
                detectTapGestures(
                    onPress = {
                        isPressed = true
                        onDown()
                        // A cancelled press never reaches onTap, so release here
                        if (!tryAwaitRelease()) {
                            isPressed = false
                            onUp()
                        }
                    },
                    onTap = {
                        isPressed = false
                        onUp()
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = when {
                !enabled -> MaterialTheme.colorScheme.onSurfaceVariant
                isPressed -> MaterialTheme.colorScheme.onPrimary
                else -> MaterialTheme.colorScheme.onSecondaryContainer
            },
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/**
 * Routes one MotionEvent through the tracker and reports dot positions through onCursorMove. The
 * return value tells pointerInteropFilter whether the event was consumed.
 */
private fun handleTouch(
    tracker: TouchTracker,
    inputVM: InputViewModel,
    haptic: HapticFeedback,
    isActive: Boolean,
    onCursorMove: (Offset) -> Unit,
    event: MotionEvent,
): Boolean {
    // Returning false leaves the event unconsumed; for an ACTION_DOWN, that means the rest of the
    // gesture is not delivered here.
    if (!isActive) return false
    when (event.actionMasked) {
        // Resets the tracker for a new gesture, recording when and where the finger landed and
        // starting maxDist again from 0.
        MotionEvent.ACTION_DOWN -> {
            tracker.tracking = true
            tracker.downTime = event.downTime
            val pos = Offset(event.x, event.y)
            tracker.downPos = pos
            tracker.lastPos = pos
            tracker.maxDist = 0f
            // The dot jumps to the finger's position, not the pad's centre, at the start of each
            // gesture.
            onCursorMove(pos)
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            // An up or cancel with no tracked down, such as the end of a gesture that began while
            // inactive, is consumed without effect.
            if (!tracker.tracking) return true
            val pos = Offset(event.x, event.y)
            // Both times come from the same gesture clock: a down at 1000 ms and an up at 1180 ms
            // give 180 ms, which is short enough for a tap.
            val duration = event.eventTime - tracker.downTime
            // A tap needs an UP (a CANCEL never clicks), maxDist under 20 px and a duration under
            // 250 ms. For example, a finger held still for 300 ms sends no click, and neither does
            // a quick flick with maxDist at 25 px.
            if (event.actionMasked == MotionEvent.ACTION_UP && tracker.maxDist < TAP_MAX_DISTANCE_PX && duration < TAP_MAX_DURATION_MS) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                inputVM.click(1)
                // After a click, the dot is moved to where the finger lifted.
                onCursorMove(pos)
            }
            // Clears tracking, so MOVE and UP events after this point are ignored until the next
            // ACTION_DOWN.
            tracker.reset()
        }
        MotionEvent.ACTION_MOVE -> {
            if (!tracker.tracking) return true
            // Process historical events for smoother tracking
            for (i in 0 until event.historySize) {
                val cp = tracker.processMove(
                    event.getHistoricalX(i),
                    event.getHistoricalY(i),
                    inputVM::onMove,
                )
                onCursorMove(cp)
            }
            // The event's current position is processed last, after all its historical samples.
            val cp = tracker.processMove(event.x, event.y, inputVM::onMove)
            onCursorMove(cp)
        }
    }
    // Other actions, such as extra pointers, are also consumed and ignored.
    return true
}
