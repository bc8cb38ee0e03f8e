/*
 * Defines fixed light and dark Material 3 color schemes and wraps content in a MaterialTheme that
 * uses one of them. The five named colors feed only the light scheme's primary, secondary and
 * tertiary roles, while the dark scheme uses its own literal values. Any role not set here keeps
 * the library default.
 */
package com.garrotec.assistant.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val KiteColor = Color(0xFF95483F)
private val KiteDeep  = Color(0xFF3B0A05)
private val KitePale  = Color(0xFFFFDAD3)
private val KiteSoft  = Color(0xFFB07A63)
private val KiteMuted = Color(0xFF6E5A8E)

/**
 * Each on-role is the color drawn on top of its base role, so a base color changed alone can leave
 * text with poor contrast.
 */
private val LightColors = lightColorScheme(
    primary = KiteColor,
    onPrimary = Color.White,
    primaryContainer = KitePale,
    onPrimaryContainer = KiteDeep,
    secondary = KiteSoft,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFADCD2),
    onSecondaryContainer = Color(0xFF3A1A10),
    tertiary = KiteMuted,
    onTertiary = Color.White,
    background = Color(0xFFFFF8F6),
    onBackground = Color(0xFF241A18),
    surface = Color.White,
    onSurface = Color(0xFF241A18),
    surfaceVariant = Color(0xFFF3DED9),
    onSurfaceVariant = Color(0xFF53443F),
    outline = Color(0xFF857470)
)

/**
 * Sets the same seventeen roles as LightColors, so no role falls back to a default in one mode but
 * not in the other.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFFB4A4),
    onPrimary = Color(0xFF561E13),
    primaryContainer = Color(0xFF73342A),
    onPrimaryContainer = Color(0xFFFFDAD3),
    secondary = Color(0xFFE0BFAE),
    onSecondary = Color(0xFF422A20),
    secondaryContainer = Color(0xFF5A3A2E),
    onSecondaryContainer = Color(0xFFFFDAD3),
    tertiary = Color(0xFFCDBEE8),
    onTertiary = Color(0xFF352A4A),
    background = Color(0xFF1A1110),
    onBackground = Color(0xFFF1DED9),
    surface = Color(0xFF221716),
    onSurface = Color(0xFFF1DED9),
    surfaceVariant = Color(0xFF53443F),
    onSurfaceVariant = Color(0xFFD7C1BB),
    outline = Color(0xFFA08C86),
)

/**
 * darkTheme reads the system setting during composition unless a caller passes a value; true
 * selects DarkColors and false selects LightColors.
 */
@Composable
fun GarroTecTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
