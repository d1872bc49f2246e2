/*
 * Chooses the top-level UI from the view model's state: a loading screen while booting, the
 * activation or key-store flow while there is no license, and otherwise a five-tab scaffold with a
 * branded top bar. BckApp reads vm.booting, vm.license and vm.showStore on every recomposition, so
 * the branch shown depends only on their current values. The selected tab is kept in local
 * saveable state, not in the view model. The top bar shows the license's package name and a masked
 * form of its key obtained through vm.licenseManager.
 */
package com.jalletix.booster.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalletix.booster.AppViewModel
import com.jalletix.booster.ui.screens.ActivationScreen
import com.jalletix.booster.ui.screens.BoosterScreen
import com.jalletix.booster.ui.screens.HomeScreen
import com.jalletix.booster.ui.screens.KeyStoreScreen
import com.jalletix.booster.ui.screens.MonitorScreen
import com.jalletix.booster.ui.screens.SettingsScreen
import com.jalletix.booster.ui.screens.VipScreen
import com.jalletix.booster.ui.theme.BckBg
import com.jalletix.booster.ui.theme.BckCyan
import com.jalletix.booster.ui.theme.BckMuted
import com.jalletix.booster.ui.theme.BckSurface

@Composable
fun BckApp(vm: AppViewModel) {
    // Booting is checked first so neither license branch renders before startup finishes; the
    // early return skips all later composition.
    if (vm.booting) {
        LoadingScreen()
        return
    }
    val license = vm.license
    // The tab state below is created only after this check passes, so it exists only while a
    // license is present.
    if (license == null) {
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1A1236), BckBg, Color(0xFF04121A)))), contentAlignment = Alignment.TopStart) {
            // The same showStore flag switches between key store and activation here and on the
            // VIP tab, all over one shared gradient backdrop.
            if (vm.showStore) KeyStoreScreen(vm) else ActivationScreen(vm)
        }
        return
    }
    // rememberSaveable keeps the selected index across configuration changes such as rotation, and
    // mutableIntStateOf holds it as a primitive Int.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Tabs and icons are parallel lists matched by index, and the when below also maps by index,
    // so adding a tab means inserting at the same position in all three.
    val tabs = listOf("Tổng quan", "Booster", "Theo dõi", "VIP", "Cài đặt")
    val icons = listOf(Icons.Rounded.Home, Icons.Rounded.RocketLaunch, Icons.Rounded.Insights, Icons.Rounded.Star, Icons.Rounded.Settings)
    Scaffold(
        topBar = { BckTopBar(vm) },
        bottomBar = {
            NavigationBar(containerColor = BckSurface, tonalElevation = 0.dp) {
                // Each item compares its index with tab to decide its highlight; tapping the third
                // item sets tab to 2, which renders MonitorScreen.
                tabs.forEachIndexed { i, label ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(icons[i], contentDescription = label, modifier = Modifier.size(22.dp)) },
                        label = { Text(label, fontSize = 10.sp, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = BckCyan,
                            selectedTextColor = BckCyan,
                            indicatorColor = BckBg,
                            unselectedIconColor = BckMuted,
                            unselectedTextColor = BckMuted,
                        ),
                    )
                }
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(BckBg, Color(0xFF0B0917), BckBg))).padding(padding), contentAlignment = Alignment.TopStart) {
            // Index 4, and any index outside 0..3, falls through to Settings, whose callback sends
            // the user back to the first tab. The VIP tab opens the key store in its place.
            when (tab) {
                0 -> HomeScreen(vm)
                1 -> BoosterScreen(vm)
                2 -> MonitorScreen(vm)
                3 -> if (vm.showStore) KeyStoreScreen(vm) else VipScreen(vm)
                else -> SettingsScreen(vm) { tab = 0 }
            }
        }
    }
}

@Composable
private fun BckTopBar(vm: AppViewModel) {
    // Logo, title column and license column sit in one row; the weighted title column takes the
    // leftover width and pushes the license column to the far end.
    Row(
        modifier = Modifier.fillMaxWidth().background(BckSurface.copy(alpha = 0.96f)).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BckLogo(38)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("BCK", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(" STONE", color = BckCyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Text("BOOSTER · ANDROID", color = BckMuted, fontSize = 8.sp, letterSpacing = 1.2.sp)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            // When no license is present the pill reads "APK"; within this file BckTopBar is
            // reached only from the licensed branch, yet both reads stay null-safe.
            Pill(vm.license?.packageName ?: "APK", BckCyan)
            Spacer(Modifier.height(3.dp))
            // Only the masked key is shown, never the raw one, and the ellipsis keeps a long value
            // on a single line.
            Text(vm.license?.let { vm.licenseManager.maskKey(it.key) } ?: "", color = BckMuted, fontSize = 8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
