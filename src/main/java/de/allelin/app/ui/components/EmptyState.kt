package de.allelin.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

// PLACEHOLDER: replaced by the real implementation.
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String? = null,
    message: String? = null,
    actionLabel: String? = null,
    secondaryCta: String? = null,
    modifier: Modifier = Modifier,
) {}
