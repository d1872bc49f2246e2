/*
 * Defines the app's dark colour palette, a Material 3 colour scheme and typography built from it,
 * and a wrapper composable that applies both to its content. The colour constants are public, so
 * screens can also use them directly, as the text-button label does with BckCyan.
 */
package com.jalletix.booster.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each colour is an ARGB long whose top byte, FF, makes it fully opaque.
 */
val BckBg = Color(0xFF07060F)
val BckSurface = Color(0xFF0D0B1A)
val BckCard = Color(0xFF12102A)
val BckCard2 = Color(0xFF171334)
val BckLine = Color(0xFF241F45)
val BckText = Color(0xFFECEBFF)
val BckMuted = Color(0xFF9AA0B4)
val BckPurple = Color(0xFF7C3AED)
val BckViolet = Color(0xFFA855F7)
val BckCyan = Color(0xFF06B6D4)
val BckGreen = Color(0xFF34D399)
val BckAmber = Color(0xFFFBBF24)
val BckRed = Color(0xFFF87171)

/**
 * Maps the palette onto Material colour roles; any role not set here keeps darkColorScheme's
 * default.
 */
private val BckColors = darkColorScheme(
    primary = BckPurple,
    onPrimary = Color.White,
    secondary = BckCyan,
    onSecondary = Color.Black,
    background = BckBg,
    onBackground = BckText,
    surface = BckSurface,
    onSurface = BckText,
    surfaceVariant = BckCard,
    onSurfaceVariant = BckMuted,
    error = BckRed,
    outline = BckLine
)

/**
 * Only six text styles are overridden here; all other styles keep the Material 3 defaults.
 */
private val BckTypography = Typography(
    titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 24.sp),
    titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 13.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 11.sp, lineHeight = 17.sp),
    labelLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 13.sp),
    labelSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Medium, fontSize = 9.sp)
)

@Composable
fun BckTheme(content: @Composable () -> Unit) {
    // Composables inside content read these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(colorScheme = BckColors, typography = BckTypography, content = content)
}
