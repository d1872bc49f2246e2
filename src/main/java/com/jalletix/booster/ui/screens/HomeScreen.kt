/*
 * Renders the home dashboard from an AppViewModel in a single scrolling column: a license card
 * with a remaining-time bar, device stat tiles, quick boost and overlay actions, an optional
 * update banner, the first remote notice, and support contacts. Each recomposition reads license,
 * stats, config and the state flags straight from the view model. Buttons call back into it
 * through boost, setOverlay and openUpdate, or open links with openUrl. Nothing is drawn while
 * license is null.
 */
package com.jalletix.booster.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalletix.booster.AppViewModel
import com.jalletix.booster.ui.CpuRamRow
import com.jalletix.booster.ui.GhostButton
import com.jalletix.booster.ui.GlassCard
import com.jalletix.booster.ui.GradientButton
import com.jalletix.booster.ui.KeyValueRow
import com.jalletix.booster.ui.Pill
import com.jalletix.booster.ui.SectionTitle
import com.jalletix.booster.ui.StatTile
import com.jalletix.booster.ui.openUrl
import com.jalletix.booster.ui.theme.BckCard
import com.jalletix.booster.ui.theme.BckCyan
import com.jalletix.booster.ui.theme.BckGreen
import com.jalletix.booster.ui.theme.BckMuted
import com.jalletix.booster.ui.theme.BckPurple
import com.jalletix.booster.ui.theme.BckText
import com.jalletix.booster.util.AppUpdate

@Composable
fun HomeScreen(vm: AppViewModel) {
    val context = LocalContext.current
    // Returning early leaves the composable empty until the view model holds a license, so callers
    // get a blank screen rather than a crash. Holding license in a local val also lets the code
    // below read it without null checks.
    val license = vm.license ?: return
    val stats = vm.stats
    // config can be null, so every use below either falls back to a fixed value or skips its card.
    val config = vm.config

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text("Tổng quan", color = BckText, style = MaterialTheme.typography.titleLarge)
        Text(
            "Hiệu năng máy và bản quyền của bạn.",
            color = BckMuted, fontSize = 11.sp,
            modifier = Modifier.padding(top = 3.dp, bottom = 14.dp)
        )

        // --- License card ---
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF2A1856), BckCard, Color(0xFF07222A))))
                .padding(1.dp)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF24184A), BckCard)))
                    .padding(18.dp)
            ) {
                // The header row keeps the label on the left and the package pill on the right,
                // with both aligned to the top.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text("GÓI BẢN QUYỀN", color = Color(0xFFA5B4FC), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    Pill(license.packageName, BckCyan)
                }
                // The title switches to the FULL variant only when packageName exactly equals
                // "FULL", and the match is case-sensitive.
                Text(
                    if (license.packageName == "FULL") "BCK STONE Booster FULL" else "BCK STONE Booster",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp)
                )
                // The key is passed through licenseManager.maskKey before display, so the raw key
                // text is not placed in this Text.
                Text(vm.licenseManager.maskKey(license.key), color = BckCyan, fontSize = 11.sp)
                Spacer(Modifier.height(12.dp))
                // take(10) keeps the first ten characters, which for an ISO-8601 instant in the
                // form yyyy-MM-ddTHH:mm:ssZ is just the date part.
                Text(
                    if (license.expiresAt == null) "Bản quyền vĩnh viễn"
                    else "Hết hạn: ${license.expiresAt?.take(10)}",
                    color = BckMuted,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(8.dp))
                // progress bar
                val frac = runCatching {
                    val a = license.activatedAt?.let { java.time.Instant.parse(it) }
                    val e = license.expiresAt?.let { java.time.Instant.parse(it) }
                    if (a != null && e != null && e.isAfter(a)) {
                        val total = java.time.Duration.between(a, e).seconds.toFloat()
                        // Instant.now() is read only during composition, so the bar moves only
                        // when the screen recomposes, not on a timer.
                        val rem = java.time.Duration.between(java.time.Instant.now(), e).seconds.toFloat()
                        (rem / total).coerceIn(0f, 1f)
                    } else 1f
                }.getOrDefault(1f)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.White.copy(alpha = 0.1f))
                ) {
                    // The inner Box fills frac of the track's width. With frac at 0 no gradient is
                    // visible, and with frac at 1 it covers the whole track.
                    Box(
                        Modifier
                            .fillMaxWidth(frac)
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Brush.horizontalGradient(listOf(BckPurple, BckCyan)))
                    )
                }
                // This label uses remainingDays rather than the timestamps behind the bar, and a
                // null value means permanent.
                Text(
                    if (license.remainingDays == null) "Vĩnh viễn" else "Còn ${license.remainingDays} ngày",
                    color = BckMuted, fontSize = 9.sp,
                    modifier = Modifier.padding(top = 5.dp)
                )
                Text("HWID: ${vm.hwid}", color = BckMuted, fontSize = 9.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }

        Spacer(Modifier.height(14.dp))

        // --- Stats grid ---
        CpuRamRow(stats)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
            // "%.0f" rounds the temperature to whole degrees, so 36.6 becomes "37°C". The
            // formatting uses the default locale.
            StatTile("Pin", "${stats.batteryPercent}%", "%.0f°C".format(stats.batteryTemp), Modifier.weight(1f))
            // A negative pingMs counts as no measurement and shows N/A, while 0 still shows "0
            // ms".
            StatTile("Ping", if (stats.pingMs >= 0) "${stats.pingMs} ms" else "N/A", "mạng", Modifier.weight(1f))
        }

        // --- Quick actions ---
        SectionTitle("Hành động nhanh", "Tối ưu máy trước khi vào game.")
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
            // The button is disabled while vm.boosting is true, so it cannot start a second boost
            // during a running one. The label shows the same state.
            GradientButton(
                if (vm.boosting) "Đang tối ưu..." else "⚡ Boost",
                modifier = Modifier.weight(1f),
                enabled = !vm.boosting,
            ) { vm.boost() }
            // The button sends the negation of the current overlayEnabled, so each tap requests
            // the opposite of what is shown.
            GhostButton(
                if (vm.overlayEnabled) "Tắt overlay" else "Bật overlay",
                modifier = Modifier.weight(1f)
            ) { vm.setOverlay(!vm.overlayEnabled) }
        }
        // The result line of the last boost appears only after vm.lastBoost is set.
        vm.lastBoost?.let {
            Text(it, color = BckGreen, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
        }

        // --- Update banner ---
        if (config != null && AppUpdate.isUpdateAvailable(context, config)) {
            GlassCard(modifier = Modifier.padding(top = 14.dp)) {
                Text("🚀 CÓ BẢN CẬP NHẬT MỚI", color = BckGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Phiên bản ${config.androidVersion}",
                    color = BckText, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 3.dp)
                )
                Text(config.androidNotes, color = BckMuted, fontSize = 10.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 3.dp))
                GhostButton("Tải bản mới", modifier = Modifier.padding(top = 8.dp)) { vm.openUpdate() }
            }
        }

        // --- Notice ---
        config?.notices?.firstOrNull()?.let { notice ->
            GlassCard(modifier = Modifier.padding(top = 14.dp)) {
                Text("📢 THÔNG BÁO", color = BckCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(notice.title, color = BckText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                Text(
                    notice.body, color = BckMuted, fontSize = 11.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 3.dp)
                )
            }
        }

        // --- Support ---
        SectionTitle("Tài khoản & hỗ trợ", "Dùng chung tài khoản BCK STONE với web và bot.")
        GlassCard {
            KeyValueRow("Tên đăng nhập web", "Liên kết tại website")
            // If config or its support block is missing, fixed contact values are shown instead.
            KeyValueRow("Hotline", config?.support?.phone ?: "0900000000", BckCyan)
            KeyValueRow("Email", config?.support?.email ?: "support@mail.example")
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.spacedBy(8.dp)) {
                GhostButton("Website", Modifier.weight(1f)) {
                    // Both link buttons fall back to fixed URLs when config lacks them, then hand
                    // the URL to openUrl with the current context.
                    openUrl(context, config?.websiteUrl ?: "https://shop.example")
                }
                GhostButton("Zalo", Modifier.weight(1f)) {
                    openUrl(context, config?.support?.zalo ?: "https://zalo.me/0900000000")
                }
            }
        }

        // A fixed footer sits below the support card, with bottom padding so it clears the end of
        // the scroll.
        Text(
            "BCK STONE Booster chỉ dùng quyền cần thiết. Không root, không can thiệp game, không đọc dữ liệu ứng dụng khác.",
            color = BckMuted,
            fontSize = 9.sp,
            lineHeight = 14.sp,
            modifier = Modifier.padding(top = 16.dp, bottom = 24.dp)
        )
    }
}
