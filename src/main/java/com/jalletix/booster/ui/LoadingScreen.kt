/*
 * Draws a full-screen animated launch screen in Jetpack Compose that takes no parameters and keeps
 * no state beyond its animations. One infinite transition drives two values: a logo scale that
 * swings back and forth, and a rotation angle that the Canvas reads for every frame. The outer Box
 * stacks three layers in order: the Canvas glow with its orbiting dots and ring, a centered column
 * of logo, text and progress bar, and a footer pinned to the bottom edge.
 */
package com.jalletix.booster.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

import com.jalletix.booster.ui.theme.BckBg
import com.jalletix.booster.ui.theme.BckCyan
import com.jalletix.booster.ui.theme.BckLine
import com.jalletix.booster.ui.theme.BckMuted
import com.jalletix.booster.ui.theme.BckPurple

@Composable
fun LoadingScreen() {
    // Both animations share this transition, so they start together when the screen enters
    // composition and run until it leaves.
    val transition = rememberInfiniteTransition(label = "launch")
    // With Reverse mode the value moves from 0.92 to 1.06 over 900 ms, then back, so one full
    // pulse takes 1800 ms.
    val pulse by transition.animateFloat(
        initialValue = 0.92f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pulse"
    )
    // The default repeat mode restarts at 0 after 360, which is the same angle, so the rotation
    // shows no jump.
    val spin by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2400)), label = "spin"
    )

    // The gradient center (260, 180) and radius 1200 are in pixels, so the gradient does not scale
    // with the screen size.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF291A55), BckBg, Color(0xFF04121A)), Offset(260f, 180f), 1200f))) {
        Canvas(Modifier.fillMaxSize()) {
            // The glow center sits at 38% of the height, above the middle of the screen.
            val center = Offset(size.width / 2f, size.height * 0.38f)
            drawCircle(Brush.radialGradient(listOf(BckPurple.copy(alpha=.28f), Color.Transparent), center, size.minDimension * .65f), size.minDimension * .65f, center)
            // Dots orbiting the glow center, rotated by the spin animation
            repeat(18) { i ->
                val angle = Math.toRadians(((i * 20f) + spin).toDouble())
                // The radius cycles through four rings: 0.24, 0.255, 0.27 and 0.285 of the shorter
                // side.
                val radius = size.minDimension * (0.24f + (i % 4) * 0.015f)
                val p = Offset((cos(angle) * radius).toFloat() + center.x, (sin(angle) * radius).toFloat() + center.y)
                // Even indices are cyan and odd indices purple, and the dot radius cycles through
                // 2.2, 3.2 and 4.2 px.
                drawCircle(color = if (i % 2 == 0) BckCyan.copy(alpha=.35f) else BckPurple.copy(alpha=.4f), radius = 2.2f + (i % 3), center = p)
            }
            drawCircle(color = BckCyan.copy(alpha=.22f), radius = size.minDimension * .17f, center = center, style = Stroke(2f))
        }
        Column(Modifier.align(Alignment.Center).padding(horizontal = 38.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // toInt truncates, so the size passed to BckLogo ranges from 53 (58 × 0.92) to 61 (58
            // × 1.06).
            Box(contentAlignment = Alignment.Center) { BckLogo((58 * pulse).toInt()) }
            Spacer(Modifier.height(22.dp))
            Text("ACME", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text("LABS", color = BckCyan, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
            Spacer(Modifier.height(8.dp))
            Text("VIP BOOSTER · iOS / ANDROID / PC", color = BckMuted, fontSize = 8.sp, letterSpacing = 2.sp)
            Spacer(Modifier.height(30.dp))
            Text("Đang khởi động hệ thống VIP...", color = Color(0xFFC4B5FD), fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Text("Kết nối API · xác thực license · nạp store", color = BckMuted, fontSize = 9.sp)
            Spacer(Modifier.height(18.dp))
            // No progress value is given, so the indicator runs as indeterminate.
            LinearProgressIndicator(Modifier.width(170.dp).height(3.dp), color = BckCyan, trackColor = BckLine)
        }
        // Aligned to the outer Box rather than the Column, so this text stays at the bottom edge
        // whatever the column's height.
        Text("shop.example · 0100000000", Modifier.align(Alignment.BottomCenter).padding(bottom = 26.dp), color = Color(0xFF5B5876), fontSize = 9.sp)
    }
}
