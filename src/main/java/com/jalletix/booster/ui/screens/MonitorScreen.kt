package com.jalletix.booster.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalletix.booster.AppViewModel
import com.jalletix.booster.ui.CpuRamRow
import com.jalletix.booster.ui.GlassCard
import com.jalletix.booster.ui.GradientButton
import com.jalletix.booster.ui.StatTile
import com.jalletix.booster.ui.theme.BckCyan
import com.jalletix.booster.ui.theme.BckGreen
import com.jalletix.booster.ui.theme.BckMuted
import com.jalletix.booster.ui.theme.BckText

@Composable
fun MonitorScreen(vm: AppViewModel) {
    // vm.stats is refreshed every 2 s by the view model, so these tiles follow it.
    val stats = vm.stats
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Theo dõi", color = BckText, style = MaterialTheme.typography.titleLarge)
        Text("CPU, RAM, pin, bộ nhớ và mạng, cập nhật mỗi 2 giây.", color = BckMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp, bottom = 14.dp))
        CpuRamRow(stats)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
            StatTile("Pin", "${stats.batteryPercent}%", "%.0f°C".format(stats.batteryTemp), Modifier.weight(1f))
            StatTile("Bộ nhớ trống", "${stats.storageFreeGb} GB", modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
            // A negative pingMs is no measurement.
            StatTile("Ping", if (stats.pingMs >= 0) "${stats.pingMs} ms" else "N/A", "mạng", Modifier.weight(1f))
            StatTile("FPS", stats.fps, modifier = Modifier.weight(1f))
        }
        GlassCard(modifier = Modifier.padding(top = 14.dp)) {
            Text("KIỂM TRA MẠNG", color = BckCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            GradientButton("Đo mạng", Modifier.fillMaxWidth().padding(top = 8.dp)) { vm.probeNetwork() }
            vm.message?.let { Text(it, color = BckGreen, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp)) }
        }
    }
}
