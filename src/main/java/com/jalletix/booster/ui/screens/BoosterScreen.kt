package com.jalletix.booster.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalletix.booster.AppViewModel
import com.jalletix.booster.data.GameApp
import com.jalletix.booster.ui.Divider
import com.jalletix.booster.ui.GhostButton
import com.jalletix.booster.ui.GlassCard
import com.jalletix.booster.ui.GradientButton
import com.jalletix.booster.ui.KeyValueRow
import com.jalletix.booster.ui.Pill
import com.jalletix.booster.ui.SectionTitle
import com.jalletix.booster.ui.theme.BckCard
import com.jalletix.booster.ui.theme.BckCard2
import com.jalletix.booster.ui.theme.BckCyan
import com.jalletix.booster.ui.theme.BckGreen
import com.jalletix.booster.ui.theme.BckLine
import com.jalletix.booster.ui.theme.BckMuted
import com.jalletix.booster.ui.theme.BckRed
import com.jalletix.booster.ui.theme.BckText
import com.jalletix.booster.util.GameScanner
import com.jalletix.booster.util.GraphicsSuggestions

@Composable
fun BoosterScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val games = vm.games
    val selected = vm.selectedGame
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item {
            Text("Booster", color = BckText, style = MaterialTheme.typography.titleLarge)
            Text("Chọn game, chỉnh đồ hoạ theo gợi ý và boost trước khi vào trận.", color = BckMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp, bottom = 14.dp))
            GlassCard {
                Text("GAME ĐANG CHỌN", color = BckCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(selected?.label ?: "Chưa chọn game", color = BckText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                selected?.let { game ->
                    Divider()
                    Text("Gợi ý đồ hoạ trong game", color = BckMuted, fontSize = 10.sp)
                    GraphicsSuggestions.forGame(game.packageName, game.label).forEach { (name, value) -> KeyValueRow(name, value, BckCyan) }
                }
                Divider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Do Not Disturb", color = BckText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("Chặn thông báo khi đang chơi", color = BckMuted, fontSize = 9.sp)
                    }
                    Switch(vm.dndEnabled, { vm.setDnd(it) }, colors = SwitchDefaults.colors(checkedTrackColor = BckCyan))
                }
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GradientButton(if (vm.boosting) "Đang tối ưu..." else "⚡ Boost", Modifier.weight(1f), enabled = !vm.boosting) { vm.boost() }
                    GhostButton("Vào game", Modifier.weight(1f)) {
                        // launch answers false when the game is gone or has no launcher activity.
                        if (selected == null || !GameScanner.launch(context, selected.packageName)) vm.note("Không mở được game")
                    }
                }
                vm.lastBoost?.let { Text(it, color = BckGreen, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp)) }
                vm.error?.let { Text(it, color = BckRed, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp)) }
                vm.message?.let { Text(it, color = BckGreen, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp)) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { SectionTitle("Ứng dụng đã cài", "${games.size} ứng dụng · game xếp trước") }
                GhostButton("Quét lại") { vm.scanGames() }
            }
        }
        // Called from a lambda: the Compose compiler gives ItemContent no erased invoke bridge.
        val row = ItemContent(games, vm)
        items(games.size, key = ItemKey({ (it as GameApp).packageName }, games), contentType = ItemContentType(DefaultItemKey, games)) { row(this, it) }
    }
}

@Composable
fun GameRow(app: GameApp, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(14.dp))
            .background(if (selected) BckCard2 else BckCard)
            .border(1.dp, if (selected) BckCyan else BckLine, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(app.label, color = BckText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(app.packageName, color = BckMuted, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (app.isGame) Pill("GAME", BckGreen)
    }
}
