package com.example.vpnear.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Blue500 = Color(0xFF3B82F6)
val Cyan500 = Color(0xFF06B6D4)
val Green500 = Color(0xFF10B981)
val Purple500 = Color(0xFFA855F7)
val Navy800 = Color(0xFF1E293B)
val Navy900 = Color(0xFF020617)
val TextMuted = Color(0xFF94A3B8)
val TextWhite = Color(0xFFF8FAFC)

/**
 * The app is dark only: one MaterialTheme built from the colours above.
 */
@Composable
fun VnearTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Blue500,
            secondary = Cyan500,
            tertiary = Purple500,
            background = Navy900,
            surface = Navy800,
            onBackground = TextWhite,
            onSurface = TextWhite
        ),
        content = content
    )
}
