package com.jalletix.booster.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalletix.booster.AppViewModel
import com.jalletix.booster.ui.GhostButton
import com.jalletix.booster.ui.GlassCard
import com.jalletix.booster.ui.GradientButton
import com.jalletix.booster.ui.KeyValueRow
import com.jalletix.booster.ui.Pill
import com.jalletix.booster.ui.theme.BckAmber
import com.jalletix.booster.ui.theme.BckCyan
import com.jalletix.booster.ui.theme.BckGreen
import com.jalletix.booster.ui.theme.BckMuted
import com.jalletix.booster.ui.theme.BckRed
import com.jalletix.booster.ui.theme.BckText

@Composable
fun KeyStoreScreen(vm: AppViewModel) {
    LaunchedEffect(Unit) { vm.loadStore() }
    val registerMode = rememberSaveable { mutableStateOf(false) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var referral by rememberSaveable { mutableStateOf("") }
    var coupon by rememberSaveable { mutableStateOf("") }
    val account = vm.account

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("KEY STORE", color = BckCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                Text("Mua key BCK STONE", color = BckText, style = MaterialTheme.typography.titleLarge)
            }
            GhostButton("Quay lại") { vm.closeStore() }
        }
        if (vm.isLoggedIn && account != null) {
            GlassCard {
                Text("TÀI KHOẢN & VÍ", color = BckCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(account.username, color = BckText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                KeyValueRow("Số dư ví", "%,dđ".format(account.balance), BckGreen)
            }
            OutlinedTextField(coupon, { coupon = it.uppercase() }, Modifier.fillMaxWidth(), label = { Text("Mã giảm giá (nếu có)") }, singleLine = true)
            vm.storeProducts.forEach { product ->
                GlassCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(product.name, Modifier.weight(1f), color = BckText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        product.badge?.let { Pill(it, BckAmber) }
                    }
                    Text(product.shortDesc, color = BckMuted, fontSize = 10.sp)
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
                        Text(product.priceText, color = BckGreen, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        product.compareAtPrice?.let {
                            Text("%,dđ".format(it), Modifier.padding(start = 8.dp), color = BckMuted, fontSize = 11.sp, textDecoration = TextDecoration.LineThrough)
                        }
                    }
                    Text(product.stockText, color = BckMuted, fontSize = 9.sp)
                    GradientButton(
                        if (vm.purchasing) "Đang mua..." else "Mua key",
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        enabled = !vm.purchasing
                    ) { vm.buyKey(product, coupon.ifBlank { null }) }
                }
            }
        } else {
            GlassCard {
                Text(if (registerMode.value) "Tạo tài khoản" else "Đăng nhập tài khoản", color = BckText, style = MaterialTheme.typography.titleMedium)
                if (registerMode.value) {
                    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
                    OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Tên đăng nhập") }, singleLine = true)
                } else {
                    OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth(), label = { Text("Email hoặc tên đăng nhập") }, singleLine = true)
                }
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Mật khẩu") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                if (registerMode.value) {
                    OutlinedTextField(referral, { referral = it }, Modifier.fillMaxWidth(), label = { Text("Mã giới thiệu (nếu có)") }, singleLine = true)
                    GradientButton(if (vm.loading) "Đang xử lý..." else "Đăng ký", Modifier.fillMaxWidth().padding(top = 10.dp), enabled = !vm.loading) {
                        vm.register(email, username, password, referral.ifBlank { null })
                    }
                } else {
                    GradientButton(if (vm.loading) "Đang xử lý..." else "Đăng nhập", Modifier.fillMaxWidth().padding(top = 10.dp), enabled = !vm.loading) {
                        vm.login(identifier, password)
                    }
                }
                // Called from a lambda: the Compose compiler gives these classes no erased invoke bridge.
                val label = TextButtonLabel(registerMode)
                TextButton(onClick = { registerMode.value = !registerMode.value }, modifier = Modifier.fillMaxWidth()) { label(this) }
            }
        }
        vm.error?.let { Text(it, color = BckRed, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp)) }
        vm.message?.let { Text(it, color = BckGreen, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp)) }
    }
}
