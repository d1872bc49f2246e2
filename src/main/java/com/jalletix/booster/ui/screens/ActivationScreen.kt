/*
 * Renders the license activation screen, with all state and actions living in the AppViewModel.
 * The key field feeds vm.activate, vm.startTrial needs no key, and vm.loading, vm.error and
 * vm.message drive the button states, spinner and status lines. A second card shows the device
 * HWID and can reveal an API URL editor, whose draft stays local until saved through
 * vm.saveApiUrl. The footer row opens outside pages through openUrl, or the store through
 * vm.openStore, and never changes local state.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalletix.booster.AppViewModel
import com.jalletix.booster.ui.BckLogo
import com.jalletix.booster.ui.Divider
import com.jalletix.booster.ui.GhostButton
import com.jalletix.booster.ui.GlassCard
import com.jalletix.booster.ui.GradientButton
import com.jalletix.booster.ui.KeyValueRow
import com.jalletix.booster.ui.openUrl
import com.jalletix.booster.ui.theme.BckCyan
import com.jalletix.booster.ui.theme.BckGreen
import com.jalletix.booster.ui.theme.BckMuted
import com.jalletix.booster.ui.theme.BckRed
import com.jalletix.booster.ui.theme.BckText

@Composable
fun ActivationScreen(vm: AppViewModel) {
    // ctx is only needed by openUrl in the footer, and clipboard only by the Copy HWID button;
    // both are read from composition locals.
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // rememberSaveable keeps the typed key and the advanced toggle when the activity is recreated,
    // such as on rotation, so the user does not lose input.
    var key by rememberSaveable { mutableStateOf("") }
    var advanced by rememberSaveable { mutableStateOf(false) }
    // vm.apiUrl only sets the starting value of this draft. After first composition, or when saved
    // state is restored, later changes to vm.apiUrl do not overwrite what the user is editing.
    var apiUrl by rememberSaveable { mutableStateOf(vm.apiUrl) }

    // verticalScroll is applied before the status bar and outer padding, so that padding sits
    // inside the scrolled content and scrolls away with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(22.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BckLogo(46)
            Spacer(Modifier.width(12.dp))
            Column {
                Row(verticalAlignment = Alignment.Top) {
                    Text("BCK", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(" STONE", color = BckCyan, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Text("B O O S T E R", color = BckMuted, fontSize = 8.sp, letterSpacing = 3.sp)
            }
        }

        Spacer(Modifier.height(34.dp))
        Text("Tối ưu máy.\nChơi game mượt.", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp)
        Text(
            "Dọn RAM, giảm nhiễu, bật Do Not Disturb, theo dõi CPU/pin và overlay khi chơi.",
            Modifier.padding(top = 8.dp), color = BckMuted, fontSize = 13.sp, lineHeight = 20.sp
        )

        Spacer(Modifier.height(24.dp))
        GlassCard {
            Text("KÍCH HOẠT BẢN QUYỀN", color = BckCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
            Text("Nhập license key", Modifier.padding(top = 4.dp), color = BckText, style = MaterialTheme.typography.titleLarge)
            Text("Dạng BCK-STONE-XXXX-XXXX-XXXX", color = BckMuted, fontSize = 10.sp)
            OutlinedTextField(
                value = key,
                onValueChange = { key = it.uppercase() },
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                label = { Text("License key") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true
            )
            // The button needs more than ten characters and no request in flight. For example,
            // "BCK-STONE-" is 10 characters and stays disabled, while "BCK-STONE-1" is 11 and
            // enables it. The label also switches to the in-progress text while vm.loading is
            // true.
            GradientButton(
                if (vm.loading) "Đang kích hoạt..." else "KÍCH HOẠT NGAY",
                Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = !vm.loading && key.length > 10,
                onClick = { vm.activate(key) }
            )
            // The trial path ignores the key field entirely and is blocked only while a request is
            // loading, so repeated taps cannot start overlapping calls.
            TextButton(
                onClick = { vm.startTrial() }, modifier = Modifier.fillMaxWidth(), enabled = !vm.loading
            ) { Text("Dùng thử miễn phí", color = BckCyan) }
            // The spinner appears only while vm.loading is true, alongside the disabled buttons
            // above.
            if (vm.loading) {
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(Modifier.width(22.dp).height(22.dp), color = BckCyan, strokeWidth = 2.dp)
                }
            }
            // error and message are checked on their own, so both lines can appear together if the
            // view model sets both.
            vm.error?.let { Text(it, Modifier.padding(top = 8.dp), color = BckRed, fontSize = 11.sp) }
            vm.message?.let { Text(it, Modifier.padding(top = 8.dp), color = BckGreen, fontSize = 11.sp) }
        }

        GlassCard {
            KeyValueRow("HWID thiết bị", vm.hwid, BckCyan)
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The raw vm.hwid string is wrapped as an AnnotatedString with no styling, as
                // setText requires.
                GhostButton("Copy HWID", onClick = { clipboard.setText(AnnotatedString(vm.hwid)) })
                // Hiding the section does not clear the draft, because apiUrl is separate state
                // and is still there when the section is shown again.
                GhostButton("Cài đặt API", onClick = { advanced = !advanced })
            }
            if (advanced) {
                Divider()
                OutlinedTextField(
                    value = apiUrl, onValueChange = { apiUrl = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("API URL") },
                    singleLine = true
                )
                Text(
                    "Máy thật dùng IP LAN của VPS, VD http://192.168.1.10:4000/api. Production dùng https://api.store.example/api.",
                    Modifier.padding(top = 6.dp), color = BckMuted, fontSize = 9.sp, lineHeight = 14.sp
                )
                // Saves the URL, which reloads the config from it
                GhostButton("Lưu API URL", Modifier.padding(top = 8.dp), onClick = {
                    vm.saveApiUrl(apiUrl)
                })
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = { openUrl(ctx, "https://zalo.me/0900000000") }) { Text("Zalo", color = BckMuted) }
            // Falls back to a fixed address while vm.config is null, for example before any config
            // has loaded.
            TextButton(onClick = { openUrl(ctx, vm.config?.websiteUrl ?: "https://store.example") }) {
                Text("Website", color = BckMuted)
            }
            // Unlike the other two footer links, registration goes through the view model, which
            // decides where to send the user.
            TextButton(onClick = { vm.openStore() }) { Text("Đăng ký", color = BckMuted) }
        }
        Text(
            "Bằng việc kích hoạt, bạn đồng ý điều khoản & chính sách bảo hành BCK STONE. Key gắn HWID theo gói.",
            Modifier.padding(bottom = 24.dp), color = BckMuted, fontSize = 9.sp, lineHeight = 14.sp
        )
    }
}
