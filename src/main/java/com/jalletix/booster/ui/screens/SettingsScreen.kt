/*
 * Renders a scrollable settings page that reads its state from the AppViewModel passed in and
 * sends each user action back to it or to helper functions that open system settings screens. From
 * top to bottom it shows API URL editing and the update channel, permission status with shortcuts,
 * license and device id with copy and logout, update availability, support contacts, and then the
 * view model's error and message texts. The URL field edits a local draft that only reaches the
 * view model when the save button is pressed. Logout runs vm.logout before the onLoggedOut
 * callback.
 */
package com.jalletix.booster.ui.screens

import android.Manifest
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalletix.booster.AppViewModel
import com.jalletix.booster.ui.GlassCard
import com.jalletix.booster.ui.GhostButton
import com.jalletix.booster.ui.GradientButton
import com.jalletix.booster.ui.Divider
import com.jalletix.booster.ui.KeyValueRow
import com.jalletix.booster.ui.Pill
import com.jalletix.booster.ui.SectionTitle
import com.jalletix.booster.ui.openBatterySettings
import com.jalletix.booster.ui.openDndSettings
import com.jalletix.booster.ui.openNotificationSettings
import com.jalletix.booster.ui.openOverlaySettings
import com.jalletix.booster.ui.openUrl
import com.jalletix.booster.ui.theme.BckCyan
import com.jalletix.booster.ui.theme.BckGreen
import com.jalletix.booster.ui.theme.BckMuted
import com.jalletix.booster.ui.theme.BckRed
import com.jalletix.booster.ui.theme.BckText
import com.jalletix.booster.util.AppUpdate
import com.jalletix.booster.util.BoosterManager

@Composable
fun SettingsScreen(vm: AppViewModel, onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val config = vm.config
    // The draft starts from vm.apiUrl and is kept across recomposition and configuration changes
    // by rememberSaveable. Later changes to vm.apiUrl do not reset it, because the initializer
    // runs only when no saved value exists.
    var api by rememberSaveable { mutableStateOf(vm.apiUrl) }
    // The result callback is empty, so granting or denying the notification permission changes
    // nothing on this screen; the launcher is only used on API 33 and above.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Cài đặt", style = MaterialTheme.typography.titleLarge, color = BckText)
        Text("Kết nối, quyền, bản quyền và hỗ trợ.", color = BckMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp, bottom = 14.dp))

        GlassCard {
            Text("Kết nối API", color = BckText, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(api, { api = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("API URL") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            Text("Máy thật: http://IP-LAN:4000/api · Production: https://api.vendor.example/api", color = BckMuted, fontSize = 9.sp, lineHeight = 13.sp, modifier = Modifier.padding(top = 4.dp))
            GradientButton("Lưu API URL", Modifier.fillMaxWidth().padding(top = 8.dp)) { vm.saveApiUrl(api) }
            Divider()
            Text("Kênh cập nhật", color = BckMuted, fontSize = 10.sp)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selected channel is shown as a coloured Pill and every other channel as a
                // button that calls setChannel. If the stored channel is neither "stable" nor
                // "beta", both appear as buttons.
                if (vm.prefs.channel == "stable") Pill("Stable", BckGreen) else GhostButton("Stable") { vm.setChannel("stable") }
                if (vm.prefs.channel == "beta") Pill("Beta", BckCyan) else GhostButton("Beta") { vm.setChannel("beta") }
            }
        }

        SectionTitle("Quyền", "Chỉ xin quyền cần thiết cho tính năng bạn bật.")
        GlassCard {
            // Overlay status is queried directly during composition rather than held in state, so
            // it reflects the permission as of the latest recomposition only.
            KeyValueRow("Overlay", if (Settings.canDrawOverlays(context)) "Đã cấp" else "Chưa cấp", if (Settings.canDrawOverlays(context)) BckGreen else BckMuted)
            // A new BoosterManager is constructed for each of the two hasDndAccess calls on every
            // composition, one for the text and one for the colour.
            KeyValueRow("Do Not Disturb", if (BoosterManager(context).hasDndAccess()) "Đã cấp" else "Chưa cấp", if (BoosterManager(context).hasDndAccess()) BckGreen else BckMuted)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                GhostButton("Overlay", Modifier.weight(1f)) { openOverlaySettings(context) }
                GhostButton("DND", Modifier.weight(1f)) { openDndSettings(context) }
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                GhostButton("Thông báo", Modifier.weight(1f)) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older
                    // versions open the system notification settings screen instead of requesting
                    // it.
                    if (Build.VERSION.SDK_INT >= 33) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) else openNotificationSettings(context)
                }
                GhostButton("Pin", Modifier.weight(1f)) { openBatterySettings(context) }
            }
        }

        SectionTitle("Bản quyền & thiết bị")
        GlassCard {
            val license = vm.license
            // With no license, the package and key rows fall back to a dash.
            KeyValueRow("Gói", license?.packageName ?: "—", BckCyan)
            // The key is shown only after going through maskKey, never raw.
            KeyValueRow("Key", license?.let { vm.licenseManager.maskKey(it.key) } ?: "—")
            // take(10) keeps the first ten characters, which is the yyyy-MM-dd part of an ISO-8601
            // timestamp. A null expiry, including having no license at all, shows the permanent
            // label rather than a dash.
            KeyValueRow("Hết hạn", license?.expiresAt?.take(10) ?: "Vĩnh viễn")
            KeyValueRow("HWID", vm.hwid, BckCyan)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This copies the full HWID string exactly as displayed in the row above.
                GhostButton("Copy HWID", Modifier.weight(1f)) { clipboard.setText(AnnotatedString(vm.hwid)) }
                GhostButton("Đăng xuất key", Modifier.weight(1f)) { vm.logout(); onLoggedOut() }
            }
        }

        SectionTitle("Cập nhật")
        GlassCard {
            KeyValueRow("Phiên bản hiện tại", vm.version)
            // The update check needs a loaded config. When config is null, the branch falls to the
            // "latest version" text, so a missing config looks the same as being up to date.
            if (config != null && AppUpdate.isUpdateAvailable(context, config)) {
                Text("Có bản ${config.androidVersion} mới!", color = BckGreen, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                GhostButton("Tải bản mới", Modifier.padding(top = 6.dp)) { vm.openUpdate() }
            } else {
                Text("Bạn đang dùng bản mới nhất.", color = BckMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }

        SectionTitle("Hỗ trợ")
        GlassCard {
            // Each support field falls back to a built-in default when config, its support block
            // or the field itself is null.
            KeyValueRow("Hotline / Zalo", config?.support?.phone ?: "0123456789", BckCyan)
            KeyValueRow("Email", config?.support?.email ?: "support@vendor.example")
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                GhostButton("Website", Modifier.weight(1f)) { openUrl(context, config?.websiteUrl ?: "https://www.vendor.example") }
                GhostButton("Zalo", Modifier.weight(1f)) { openUrl(context, config?.support?.zalo ?: "https://zalo.me/0123456789") }
            }
            // The Discord button appears only when config supplies a non-blank link; unlike the
            // other contacts it has no default.
            config?.support?.discord?.takeIf(String::isNotBlank)?.let { discord -> TextButton({ openUrl(context, discord) }) { Text("Discord") } }
        }

        // Error and message are read independently, so both lines can be visible at the same time.
        vm.error?.let { Text(it, color = BckRed, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp)) }
        vm.message?.let { Text(it, color = BckGreen, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(12.dp))
        Text("Nova Tuner chỉ xin INTERNET, thông báo, overlay, DND và quyền tối ưu pin. Không thu thập danh bạ, tin nhắn, vị trí hay dữ liệu ứng dụng khác.", color = BckMuted, fontSize = 9.sp, lineHeight = 14.sp, modifier = Modifier.padding(bottom = 24.dp))
    }
}
