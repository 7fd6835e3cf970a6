/*
 * Draws one radio option as a full-width row; the caller owns the selected state and the click.
 * The row carries the selectable semantics and the click handler, so the RadioButton inside only
 * shows the state.
 */
package de.allelin.app.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.ui.theme.minTouchTarget

/** A radio choice with an optional hint line; the whole row is the touch target. */
@Composable
internal fun ChoiceRow(@StringRes label: Int, @StringRes hint: Int?, selected: Boolean, onClick: () -> Unit) {
    // heightIn(min = minTouchTarget) keeps the row tall enough to tap even with no hint line, and
    // selectable gives it radio-button semantics for accessibility.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minTouchTarget)
            .selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null leaves the button unclickable, so a tap on it reaches the row's
        // selectable and onClick runs once, not twice.
        RadioButton(selected = selected, onClick = null)
        Column(modifier = Modifier.padding(start = Spacing.sm)) {
            Text(stringResource(label))
            // With a null hint only the label is shown, and the row's height then comes from the
            // minimum touch target.
            if (hint != null) {
                Text(
                    stringResource(hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
