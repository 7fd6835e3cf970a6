/*
 * Lays out a centred, full-width column for an empty screen: a fixed-size icon, then each text
 * part that is non-null. Each text part brings its own spacer, so a missing part leaves no gap.
 * Styles step down from titleMedium for the title to bodySmall for the two hint lines.
 */
package de.allelin.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.allelin.app.ui.theme.Spacing

/**
 * Placeholder for an empty list: an icon with an optional [title] and [message].
 *
 * [actionLabel] and [secondaryCta] are shown as plain hint lines, not buttons: the callers hand
 * over no action, and the screen's own control (such as the server list's add button) does it.
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String? = null,
    message: String? = null,
    actionLabel: String? = null,
    secondaryCta: String? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied outermost, before fillMaxWidth and the large padding;
    // Arrangement.Center only has an effect when the caller gives the column more height than its
    // content.
    Column(
        modifier = modifier.fillMaxWidth().padding(Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // contentDescription is null, so screen readers skip the icon and read only the texts.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The spacer sits inside the let block, so with no title the message follows the icon with
        // only its own small gap.
        title?.let {
            Spacer(Modifier.height(Spacing.md))
            Text(it, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        }
        message?.let {
            Spacer(Modifier.height(Spacing.sm))
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // listOfNotNull drops the absent hints and keeps the order actionLabel, then secondaryCta;
        // with both null nothing follows the message.
        listOfNotNull(actionLabel, secondaryCta).forEach {
            Spacer(Modifier.height(Spacing.sm))
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
