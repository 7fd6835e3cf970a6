package de.allelin.app.ui.components

import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the real implementation.
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {}
