/*
 * Defines two brand colours and builds a light and a dark Material 3 colour scheme from them.
 * MyApplicationTheme picks one by its darkTheme flag. Any roles a scheme does not set keep the
 * Material defaults.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val ViajaNavy = Color(0xFF0B2545)
val ViajaSky = Color(0xFF4FC3F7)

private val LightColors = lightColorScheme(
    primary = ViajaNavy,
    onPrimary = Color.White,
    secondary = ViajaSky,
    onSecondary = ViajaNavy
)

/**
 * Unlike the light scheme, this one sets background and surface to the same colour, and both
 * on-roles use ViajaNavy.
 */
private val DarkColors = darkColorScheme(
    primary = ViajaSky,
    onPrimary = ViajaNavy,
    secondary = ViajaSky,
    onSecondary = ViajaNavy,
    background = Color(0xFF07172B),
    surface = Color(0xFF07172B)
)

@Composable
fun MyApplicationTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The caller decides darkTheme; nothing here reads the system setting.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
