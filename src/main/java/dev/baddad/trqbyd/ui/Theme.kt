/*
 * Defines the app's single dark Material 3 theme: a fixed near-black palette of grey surfaces with
 * a light grey accent, a scale of rounded corner shapes, and default typography, all applied
 * through TrqbydTheme to the content it wraps. No light scheme or dynamic color is supplied, so
 * the look does not follow system settings.
 */
package dev.baddad.trqbyd.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val Bg = Color(0xFF0E0E0F)
private val SurfaceLow = Color(0xFF161718)
private val SurfaceMed = Color(0xFF1D1E20)
private val SurfaceHi = Color(0xFF26282B)
private val OutlineCol = Color(0xFF303134)
private val OutlineSoft = Color(0xFF222325)
private val TextHi = Color(0xFFECEDEF)
private val TextMid = Color(0xFF9DA0A6)
private val Accent = Color(0xFFDCE0E6)
private val OnAccent = Color(0xFF161718)

/**
 * Primary is the near-white accent with dark text on it, and both container roles reuse the
 * highest surface tone; roles not listed keep darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Accent,
    onPrimary = OnAccent,
    primaryContainer = SurfaceHi,
    onPrimaryContainer = TextHi,
    secondary = Color(0xFFB7BBC2),
    onSecondary = OnAccent,
    secondaryContainer = SurfaceHi,
    onSecondaryContainer = TextHi,
    tertiary = Color(0xFF8FB0AE),
    error = Color(0xFFE0A1A1),
    background = Bg,
    onBackground = TextHi,
    surface = SurfaceLow,
    onSurface = TextHi,
    surfaceVariant = SurfaceMed,
    onSurfaceVariant = TextMid,
    outline = OutlineCol,
    outlineVariant = OutlineSoft,
    surfaceContainerHighest = SurfaceHi,
)

/**
 * Corner radii rise from 10dp to 28dp across the five size slots.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun TrqbydTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColors,
        shapes = AppShapes,
        typography = Typography(),
        content = content,
    )
}
