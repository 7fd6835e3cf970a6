/*
 * Wraps a Material3 AlertDialog with a title, message and confirm label from the caller and a
 * fixed, localised cancel button. The caller decides whether the dialog is composed; neither
 * callback hides it on its own.
 */
package de.allelin.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.allelin.app.R

/**
 * Yes/no dialog before an action. A [destructive] action shows its confirm button in the error
 * colour; dismissing (cancel, back, outside tap) calls [onDismiss].
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                colors = if (destructive) {
                    // Only the content colour is overridden, so the destructive button keeps the
                    // other default text-button colours, such as the disabled one.
                    ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                } else {
                    ButtonDefaults.textButtonColors()
                },
            ) {
                // The confirm label comes from the caller as plain text, while the cancel label is
                // always the app's own cancel string.
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}
