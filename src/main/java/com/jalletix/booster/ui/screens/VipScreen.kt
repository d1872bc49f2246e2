/*
 * Renders a scrollable VIP dashboard that reads all of its data from the shared AppViewModel and
 * hands every button press either to the view model or to the open…Settings helpers. On first
 * composition a one-shot effect refreshes the account (only when logged in) and loads the store.
 * The screen runs top to bottom: active license, account and wallet, purchased keys, device stats
 * with toolkit shortcuts, then error and status lines. It keeps no local state beyond the scroll
 * position, so each value shown is read from the view model at composition time.
 */
package com.jalletix.booster.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalletix.booster.AppViewModel
import com.jalletix.booster.ui.Divider
import com.jalletix.booster.ui.GhostButton
import com.jalletix.booster.ui.GlassCard
import com.jalletix.booster.ui.GradientButton
import com.jalletix.booster.ui.KeyValueRow
import com.jalletix.booster.ui.Pill
import com.jalletix.booster.ui.SectionTitle
import com.jalletix.booster.ui.StatTile
import com.jalletix.booster.ui.openBatterySettings
import com.jalletix.booster.ui.openDndSettings
import com.jalletix.booster.ui.openOverlaySettings
import com.jalletix.booster.ui.theme.BckAmber
import com.jalletix.booster.ui.theme.BckCyan
import com.jalletix.booster.ui.theme.BckGreen
import com.jalletix.booster.ui.theme.BckMuted
import com.jalletix.booster.ui.theme.BckRed
import com.jalletix.booster.ui.theme.BckText
import com.jalletix.booster.ui.theme.BckViolet

/**
 * Alias of the theme amber, so every gold accent here follows BckAmber.
 */
private val VipGold = BckAmber

@Composable
fun VipScreen(vm: AppViewModel) {
    val ctx = LocalContext.current
    // Keyed on Unit, so this runs once each time the screen enters composition and again if it is
    // left and re-entered. loadStore runs whether or not the user is logged in.
    LaunchedEffect(Unit) {
        if (vm.isLoggedIn) vm.refreshAccount()
        vm.loadStore()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("VIP CENTER", color = VipGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Text("Trung tâm quyền lợi", color = BckText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            // Falls back to the literal "VIP" label when no license is loaded.
            Pill(vm.license?.packageName ?: "VIP", VipGold)
        }
        Text(
            "Key, ví, store và bộ công cụ VIP thật trên thiết bị.",
            color = BckMuted,
            fontSize = 10.sp,
        )
        Spacer(Modifier.height(12.dp))
        GlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("LICENSE ĐANG DÙNG", color = BckCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    Text(vm.license?.packageName ?: "—", color = BckText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // The active key goes through licenseManager.maskKey, whereas the
                    // purchased-key cards below print k.key as is.
                    Text(
                        vm.license?.let { vm.licenseManager.maskKey(it.key) } ?: "Chưa kích hoạt",
                        color = BckMuted,
                        fontSize = 10.sp,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Hết hạn", color = BckMuted, fontSize = 9.sp)
                    // A null remainingDays is read as a license with no end and gets the
                    // "permanent" label; 30 becomes "30 ngày".
                    Text(
                        vm.license?.remainingDays?.let { "$it ngày" } ?: "Vĩnh viễn",
                        color = BckGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Shows only the first 10 characters of the HWID, and the ellipsis is appended
                    // even when the HWID is shorter.
                    Text("HWID ${vm.hwid.take(10)}…", color = BckMuted, fontSize = 8.sp)
                }
            }
            Divider()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton("Đo mạng") { vm.probeNetwork() }
                GhostButton("Dọn cache") { vm.quickCacheClean() }
                GhostButton("Overlay") { openOverlaySettings(ctx) }
            }
        }
        Spacer(Modifier.height(10.dp))
        GlassCard {
            Text("TÀI KHOẢN & VÍ", color = BckCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            // Both checks are required: a logged-in state with a null account falls through to the
            // sign-in prompt.
            if (vm.isLoggedIn && vm.account != null) {
                // The !! relies on the null check just above, with account read again inside the
                // same composition pass.
                val acc = vm.account!!
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(acc.username, color = BckText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(acc.email, color = BckMuted, fontSize = 9.sp)
                    }
                    Pill(acc.vipTier, BckViolet)
                }
                // "%,d" groups thousands using the default locale and then appends đ, so 1500000
                // becomes "1,500,000đ" in an English locale; %d needs an integral balance.
                KeyValueRow("Số dư ví", "%,dđ".format(acc.balance), BckGreen)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both this branch and the logged-out branch route to vm.openStore; logout is
                    // the only other account action.
                    GradientButton("Mua / gia hạn key", Modifier.weight(1f)) { vm.openStore() }
                    GhostButton("Đăng xuất") { vm.logoutAccount() }
                }
            } else {
                Text(
                    "Đăng nhập để đồng bộ key đã mua, số dư ví và mua key trong app.",
                    color = BckMuted,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                GradientButton("Đăng nhập / Mua key", Modifier.fillMaxWidth()) { vm.openStore() }
            }
        }
        Spacer(Modifier.height(10.dp))
        SectionTitle("Key đã mua", "Đồng bộ từ website/Discord · dùng được ngay")
        // The empty-state text depends on login, so a logged-out user sees a sign-in hint rather
        // than "no keys".
        if (vm.myKeys.isEmpty()) {
            GlassCard {
                Text(
                    if (vm.isLoggedIn) "Chưa có key nào. Mở store để mua." else "Đăng nhập để xem key.",
                    color = BckMuted,
                    fontSize = 10.sp,
                )
            }
        } else {
            // Caps the list at the first six keys; any further keys are not reachable from this
            // screen.
            vm.myKeys.take(6).forEach { k ->
                GlassCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // productName is optional and falls back to packageName.
                            Text(k.productName ?: k.packageName, color = BckText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(k.key, color = BckCyan, fontSize = 10.sp)
                        }
                        // Only the exact string "ACTIVE" is coloured green; any other status,
                        // including other casings, is muted.
                        Pill(k.status, if (k.status == "ACTIVE") BckGreen else BckMuted)
                    }
                    // Activates with the full unmasked key string from this entry.
                    GhostButton("Dùng key này") { vm.activateKey(k.key) }
                }
                Spacer(Modifier.height(6.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        SectionTitle("VIP Toolkit", "Công cụ chạy thật, không phải nút trang trí")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A negative pingMs means no measurement, so -1 renders as "—".
            StatTile("Ping",
                if (vm.stats.pingMs >= 0) "${vm.stats.pingMs} ms" else "—",
                "mạng hiện tại", Modifier.weight(1f))
            StatTile("RAM",
                "${vm.stats.ramPercent.toInt()}%",
                "${vm.stats.ramUsedMb}/${vm.stats.ramTotalMb} MB", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("Pin",
                "${vm.stats.batteryPercent}%",
                "${vm.stats.batteryTemp}°C", Modifier.weight(1f))
            StatTile("Cache",
                "${vm.cacheSizeKb()} KB",
                "cache app", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton("Tối ưu pin", Modifier.weight(1f)) { openBatterySettings(ctx) }
            GhostButton("Focus Mode", Modifier.weight(1f)) { openDndSettings(ctx) }
        }
        Spacer(Modifier.height(8.dp))
        // Only posts a note telling the user to switch tabs; it does not navigate.
        GhostButton("Mở Booster & chọn game", Modifier.fillMaxWidth()) {
            vm.note("Chuyển sang tab Booster để chọn game và boost.")
        }
        // Error and message are independent, so both lines can show at once, red above green.
        vm.error?.let { Text(it, color = BckRed, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp)) }
        vm.message?.let { Text(it, color = BckGreen, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp)) }
        // Static footer; the bottom padding keeps it clear of the screen edge when scrolled to the
        // end.
        Text(
            "Mua key bằng ví NOVA PLAY · key gắn HWID · bảo hành theo gói · Zalo 0300000000",
            color = BckMuted,
            fontSize = 9.sp,
            modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
        )
    }
}
