/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme, with no light variant or
 * switch on the system theme.
 */
package com.melvario.mulleonline.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep darkColorScheme's defaults.
 */
private val MulleColors = darkColorScheme(
    primary = Color(0xFFE4B65D),
    onPrimary = Color(0xFF2B1B00),
    secondary = Color(0xFF7BD6B2),
    background = Color(0xFF071A16),
    onBackground = Color(0xFFF3F3E8),
    surface = Color(0xFF102B24),
    onSurface = Color(0xFFF3F3E8),
    surfaceVariant = Color(0xFF1B3C33),
    error = Color(0xFFFFB4AB)
)

@Composable
fun MulleTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MulleColors, content = content)
}
