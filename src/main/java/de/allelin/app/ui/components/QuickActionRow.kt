/*
 * Renders a full-width row of three equal-width tiles for mute, lock and sleep, each of which
 * performs a haptic pulse on the hosting view before calling its own callback. QuickActionRow owns
 * the enabled flag: it dims the whole row and passes the flag down to every ActionTile, which
 * attaches a click handler only while enabled. The mute tile is the only one that reflects state,
 * by tinting its icon with the error color while muted.
 */
package de.allelin.app.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.allelin.app.R
import de.allelin.app.ui.theme.Radius
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.ui.theme.minTouchTarget

/** Schnellaktionen-Reihe mit drei Aktionen — Stumm, Sperren, Standby.
 *  Jede Aktion löst vor dem Callback ein haptisches Feedback aus. */
@Composable
fun QuickActionRow(
    muted: Boolean,
    onMuteToggle: () -> Unit,
    onLock: () -> Unit,
    onSleep: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Captured during composition because LocalView can only be read in composable scope, not
    // inside the click lambdas that use it.
    val view = LocalView.current
    // Alpha only dims the row (0.4 when disabled); it blocks no input, which is why each tile also
    // receives enabled.
    Row(
        modifier = modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.4f),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon stays VolumeOff in both states, so only the tint tells muted from unmuted;
        // weight(1f) on all three tiles splits the width left after the two sm gaps into equal
        // thirds.
        ActionTile(
            icon = Icons.Outlined.VolumeOff,
            label = stringResource(R.string.qa_mute),
            iconTint = if (muted) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant,
            enabled = enabled, onClick = {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); onMuteToggle()
            }, modifier = Modifier.weight(1f),
        )
        // Lock and sleep carry no state of their own, so their tint is always the neutral
        // onSurfaceVariant.
        ActionTile(
            icon = Icons.Outlined.Lock,
            label = stringResource(R.string.qa_lock),
            iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
            enabled = enabled, onClick = {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); onLock()
            }, modifier = Modifier.weight(1f),
        )
        ActionTile(
            icon = Icons.Outlined.Bedtime,
            label = stringResource(R.string.qa_sleep),
            iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
            enabled = enabled, onClick = {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); onSleep()
            }, modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Draws one rounded, fixed-height tile with an icon over a small label.
 */
@Composable
private fun ActionTile(
    icon: ImageVector,
    label: String,
    iconTint: androidx.compose.ui.graphics.Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The height is 64dp unless minTouchTarget is larger; for example, a 72dp minTouchTarget
    // yields 72dp.
    Surface(
        modifier = modifier.height(64.dp.coerceAtLeast(minTouchTarget)),
        shape = RoundedCornerShape(Radius.card),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // Clickable comes after padding, so the tap area and ripple sit inside the sm inset; when
        // disabled, the column gets no click handler or click semantics.
        Column(
            modifier = Modifier.fillMaxWidth().padding(Spacing.sm).then(
                if (enabled) Modifier.clickable(onClick = onClick) else Modifier
            ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label doubles as the icon's content description.
            Icon(icon, contentDescription = label, modifier = Modifier.size(24.dp), tint = iconTint)
            Spacer(Modifier.height(4.dp))
            Text(label, style = MaterialTheme.typography.labelSmall)
        }
    }
}
