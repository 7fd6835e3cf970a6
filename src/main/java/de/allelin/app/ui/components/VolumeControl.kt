/*
 * Renders a volume row as a Compose column: an optional label line with the rounded percentage,
 * then a row holding an optional mute button, a 0..1 slider with a floating percent badge, and
 * optional minus/plus buttons. The value is not stored here. Every control reports a new value
 * through onValueChange, and the caller must pass it back as value for the UI to move. Slider
 * changes go through a remembered wrapper that sets the local drag flag, ticks haptically on
 * quarter marks and then forwards. Releasing the slider clears the flag. The step buttons call
 * onValueChange directly, so they neither show the badge nor tick.
 */
package de.allelin.app.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.allelin.app.R
import kotlin.math.roundToInt

/**
 * Lautstaerke-Regler mit Slider, optionalem Stumm-Schalter und optionalen
 * Plus/Minus-Buttons.
 *
 * Schrittgroesse der Plus/Minus-Buttons 0,05 (= 5 % der Range).
 *
 * @param value              Aktueller Wert in [0,1].
 * @param onValueChange      Wird beim Ziehen des Sliders und beim Plus/Minus-Tap
 *                           gefeuert (Tap: Wert +/- 0,05, begrenzt auf [0,1]).
 * @param onValueChangeFinished  Wird beim Loslassen des Sliders gefeuert (opt.).
 * @param enabled            Steuert das Aktivieren der Bedienelemente.
 * @param label              Optionaler Bezeichner (z. B. "Klingelton") —
 *                           wird zusammen mit dem Prozentwert ueber dem
 *                           Slider angezeigt.
 * @param showMuteButton     Wenn true, erscheint ein Stumm-Schalter links
 *                           vom Slider. Default false.
 * @param muted              Steuert Icon (VolumeOff vs VolumeUp, VolumeOff
 *                           auch bei Wert 0) und Beschreibung des Stumm-Schalters.
 * @param onMuteClick        Tap-Callback des Stumm-Schalters.
 * @param showStepButtons    Wenn true, erscheinen +/- Buttons rechts vom Slider.
 *                           Default false.
 */
@Composable
fun VolumeControl(
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (() -> Unit)? = null,
    enabled: Boolean = true,
    label: String? = null,
    showMuteButton: Boolean = false,
    muted: Boolean = false,
    onMuteClick: (() -> Unit)? = null,
    showStepButtons: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The host view is needed only to issue haptic feedback from inside the slider callback.
    val view = LocalView.current
    // True from the first slider change until release and drives the floating badge; held in
    // remembered state so flipping it recomposes.
    var isDragging by remember { mutableStateOf(false) }
    // Previous slider position for detecting quarter-mark crossings. It is seeded once from the
    // first value, and afterwards only slider changes update it, not the step buttons or a new
    // value passed in from outside.
    val lastValue = remember { mutableFloatStateOf(value) }

    // Haptic-Feedback an Raster-Grenzen
    val hapticSteps = listOf(0f, 0.25f, 0.5f, 0.75f, 1f)
    // Alpha only changes drawing; input is blocked by the enabled flag passed to each control
    // below.
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Deaktiviert: halbtransparent dargestellt.
            .alpha(if (enabled) 1f else 0.4f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Label-Zeile
        if (label != null) {
            // The label takes the remaining width via weight, so the percentage sits at the right
            // end of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 4.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                // Value times 100, rounded to the nearest integer: 0.756 gives 75.6 and shows "76
                // %".
                Text(
                    text = "${(value * 100).roundToInt()} %",
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // The spacer is inside the label branch, so without a label the slider row starts
            // directly at the top.
            Spacer(Modifier.height(4.dp))
        }

        // Slider-Zeile mit optionalem Stumm-Schalter
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (showMuteButton) {
                // Remembered per onMuteClick instance so the button gets the same lambda across
                // recompositions; with a null onMuteClick the button still appears but a tap does
                // nothing.
                val onMuteClickStable: () -> Unit = remember(onMuteClick) { { onMuteClick?.invoke() } }
                IconButton(
                    onClick = onMuteClickStable,
                    enabled = enabled,
                    modifier = Modifier.size(48.dp),
                ) {
                    // The icon switches to VolumeOff when muted or when value is 0 or below, while
                    // the description reads only muted: at value 0 and not muted the icon is
                    // VolumeOff and the description is the mute string.
                    Icon(
                        imageVector = if (muted || value <= 0f)
                            Icons.Outlined.VolumeOff
                        else
                            Icons.Outlined.VolumeUp,
                        contentDescription = stringResource(
                            if (muted) R.string.unmute else R.string.mute
                        ),
                    )
                }
            }

            //Box-Wrapper damit der Zahlen-Wert-Anzeiger mittig
            // ueber dem Drag-Slider als Overlay liegt.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Aktuelle Wert-Zahl(z. B. "75 %") mittig ueber
                // dem Drag-Slider schwebt - nur waehrend Drag sichtbar.
                if (isDragging) {
                    // Centered over the slider box and shifted by (value − 0.5) × 100 dp: value 0
                    // moves it 50 dp left, 0.5 leaves it centered, 1 moves it 50 dp right; the
                    // shift is in fixed dp, not relative to the slider width.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .offset(x = ((value - 0.5f) * 100).dp)   // mitgleiten mit Value
                            .padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        shape = RoundedCornerShape(6.dp),
                    ) {
                        Text(
                            text = "${(value * 100).roundToInt()} %",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                // Keyed only on view and onValueChange; the drag flag and lastValue are read
                // through their state objects, so the cached lambda always sees current values.
                val onValueChangeStable = remember(view, onValueChange) {
                    { newValue: Float ->
                        //Drag-Start-Erkennung
                        if (!isDragging) isDragging = true
                        // Haptic-Feedback beim Ueberschreiten einer Raster-Grenze
                        val crossedStep = hapticSteps.any { threshold ->
                            (lastValue.floatValue < threshold && newValue >= threshold) ||
                                (lastValue.floatValue > threshold && newValue <= threshold)
                        }
                        // A mark counts as crossed when the old position is strictly on one side
                        // and the new one reaches or passes it: 0.24 to 0.26 crosses 0.25, 0.25 to
                        // 0.30 does not because it starts on the mark, 0.30 to 0.25 does. A jump
                        // over several marks gives one tick.
                        if (crossedStep) {
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        }
                        // Stored before forwarding, so the next drag event compares against this
                        // position even if the caller clamps or ignores the value.
                        lastValue.floatValue = newValue
                        // The slider and the percentage texts show only the value parameter, so
                        // nothing moves until the caller feeds this value back.
                        onValueChange(newValue)
                    }
                }
                val onValueChangeFinishedStable: () -> Unit = remember(onValueChangeFinished) {
                    { ->
                        //Drag-Ende:Zahl-Wert-Badge wieder ausblenden
                        isDragging = false
                        // With no callback, release only hides the badge; lastValue stays at the
                        // last dragged position.
                        onValueChangeFinished?.invoke()
                    }
                }
                // Slider als Drag-Steller.
                val percent = (value * 100).roundToInt()
                // Gives screen readers the rounded percent as description; re-remembered whenever
                // value changes, so the captured percent matches the current value.
                val percentDescriptionLambda: SemanticsPropertyReceiver.() -> Unit =
                    remember(value) { { contentDescription = "$percent %" } }
                // Continuous slider over 0..1 with no discrete steps; drag and release both go
                // through the wrappers above.
                Slider(
                    value = value,
                    onValueChange = onValueChangeStable,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = false, properties = percentDescriptionLambda),
                    enabled = enabled,
                    valueRange = 0f..1f,
                    steps = 0,
                    onValueChangeFinished = onValueChangeFinishedStable,
                )
            }

            // The buttons follow the slider box in the same row, so they sit to its right.
            if (showStepButtons) {
                // Minus-Button
                val minusEnabled = enabled && value > 0.0f
                // Keyed on value because the lambda captures it; at 0.03 a tap computes −0.02,
                // which is clamped to 0.
                val onMinusClick = remember(onValueChange, value) {
                    { ->
                        val newValue = (value - 0.05f).coerceIn(0f, 1f)
                        // Direct call: no drag flag, no haptic tick and no lastValue update.
                        onValueChange(newValue)
                    }
                }
                // Disabled once value is 0 or below, so a tap never asks for less than the
                // minimum.
                IconButton(
                    onClick = onMinusClick,
                    enabled = minusEnabled,
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Remove,
                        contentDescription = stringResource(R.string.quieter),
                    )
                }
                // Plus-Button
                val plusEnabled = enabled && value < 1.0f
                // Same pattern as minus: at 0.98 a tap computes 1.03, which is clamped to 1, and
                // the button is disabled from value 1 on.
                val onPlusClick = remember(onValueChange, value) {
                    { ->
                        val newValue = (value + 0.05f).coerceIn(0f, 1f)
                        onValueChange(newValue)
                    }
                }
                IconButton(
                    onClick = onPlusClick,
                    enabled = plusEnabled,
                    modifier = Modifier.size(48.dp),
                ) {
                    // Icon-only buttons; the louder and quieter strings are their only accessible
                    // labels.
                    Icon(
                        imageVector = Icons.Outlined.Add,
                        contentDescription = stringResource(R.string.louder),
                    )
                }
            }
        }
    }
}
