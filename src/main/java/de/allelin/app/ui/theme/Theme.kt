package de.allelin.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Theme choice in Settings; SettingsViewModel stores its name. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

/** Spacing scale shared by the screens. */
object Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
}

/** Corner radii of cards and chips. */
object Radius {
    val card = 16.dp
    val chip = 12.dp
}

/** Smallest height of a tappable control. */
val minTouchTarget = 48.dp

private val LightColors = lightColorScheme(
    primary = Color(0xFF2E5BBA),
    secondary = Color(0xFF3F7D58),
    tertiary = Color(0xFF8A5A00),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFAFC6FF),
    secondary = Color(0xFF9FD3B0),
    tertiary = Color(0xFFFFBA4D),
)

/**
 * App theme: light, dark or following the system; dynamic colour is used where the platform
 * offers it (Android 12+), else the app's own scheme.
 */
@Composable
fun PhoneControlTheme(
    themeMode: ThemeMode,
    dynamicColorEnabled: Boolean,
    content: @Composable () -> Unit,
) {
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val colors = when {
        dynamicColorEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val ctx = LocalContext.current
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        }
        dark -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colors, content = content)
}
