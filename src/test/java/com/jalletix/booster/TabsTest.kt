package com.jalletix.booster

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.jalletix.booster.service.OverlayService
import com.jalletix.booster.ui.screens.BoosterScreen
import com.jalletix.booster.ui.screens.HomeScreen
import com.jalletix.booster.ui.screens.MonitorScreen
import com.jalletix.booster.ui.screens.SettingsScreen
import com.jalletix.booster.ui.screens.VipScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

class TabsTest : AppTest() {
    private fun install(pkg: String, label: String, game: Boolean, vararg activities: String = arrayOf("Main")) {
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            category = if (game) ApplicationInfo.CATEGORY_GAME else ApplicationInfo.CATEGORY_UNDEFINED
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        for (activity in activities) {
            val component = ComponentName(pkg, "$pkg.$activity")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun cacheFile(bytes: Int) = File(app.cacheDir, "test.bin").apply { writeBytes(ByteArray(bytes)) }

    private fun nextPage(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun overviewShowsLicenseStatsUpdateNoticeAndSupport() {
        prefs.channel = "beta"
        val vm = viewModel()
        vm.grant()
        val a = show { HomeScreen(vm) }
        val texts = a.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf(
            "BCK STONE Booster FULL", "BCK-STONE-••••IJKL", "Còn 10 ngày", "CPU", "⚡ Boost", "Bật overlay",
            "🚀 CÓ BẢN CẬP NHẬT MỚI", "Phiên bản 1.1.0", "Kênh beta", "Bản thử nghiệm có thể còn lỗi.", "0900000002"
        )))
        a.click("Zalo")
        assertEquals("https://zalo.me/0900000002", nextPage().dataString)
    }

    @Test
    fun boosterListsGamesFirstAndPicksOneToLaunch() {
        install("com.zeta.chat", "Zeta Chat", false)
        install("com.dts.freefireth", "Free Fire", true, "Main", "Lobby")
        install("com.alpha.notes", "Alpha Notes", false)
        val vm = viewModel()
        waitFor { vm.games.size == 3 }
        assertEquals(listOf("Free Fire", "Alpha Notes", "Zeta Chat"), vm.games.map { it.label })
        val a = show { BoosterScreen(vm) }
        assertTrue(a.texts().toString(), a.texts().containsAll(listOf("GAME", "Cao / Extreme", "3 ứng dụng · game xếp trước")))
        a.click("Alpha Notes")
        assertEquals("com.alpha.notes", vm.selectedGame?.packageName)
        assertTrue(a.texts().toString(), "Cao nhất game cho phép" in a.texts())
        a.click("Vào game")
        assertEquals("com.alpha.notes", nextPage().component?.packageName)
    }

    @Test
    fun boostClearsOwnCacheKeepsItsResultAndStartsAnAllowedOverlay() {
        val cache = cacheFile(3 * 1024)
        ShadowSettings.setCanDrawOverlays(true)
        prefs.overlayEnabled = true
        val vm = viewModel()
        val a = show { BoosterScreen(vm) }
        a.click("⚡ Boost")
        waitFor { !vm.boosting }
        assertEquals("Giải phóng 0 MB · dọn 3 KB cache · 9 app nền", prefs.lastBoost)
        assertTrue(a.texts().toString(), prefs.lastBoost in a.texts())
        assertFalse(cache.exists())
        assertEquals(ComponentName(app, OverlayService::class.java), shadowOf(app).nextStartedService.component)
    }

    @Test
    fun overlayNeedsPermissionThenRunsInForegroundUntilStopped() {
        val vm = viewModel()
        vm.setOverlay(true)
        assertEquals("Cần cấp quyền hiển thị trên ứng dụng khác để bật overlay", vm.error)
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        vm.setOverlay(true)
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_stat, notification.smallIcon.resId)
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.overlay_channel), channel.name)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        waitFor { (windows.views.single() as TextView).text.startsWith("CPU ") }
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (windows.views.single().layoutParams as WindowManager.LayoutParams).type)

        vm.setOverlay(false)
        assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
        service.destroy()
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun dndSwitchNeedsAccessThenSetsThePriorityFilter() {
        val vm = viewModel()
        val a = show { BoosterScreen(vm) }
        val toggle = {
            a.nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
            pump()
        }
        toggle()
        assertTrue(a.texts().toString(), "Cần cấp quyền Do Not Disturb cho BCK STONE Booster" in a.texts())
        assertFalse(vm.dndEnabled)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        toggle()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        assertTrue(prefs.dndEnabled)
        toggle()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }

    @Test
    fun monitorShowsLiveReadingsAndProbesTheNetwork() {
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
        )
        val vm = viewModel()
        waitFor { vm.stats.batteryPercent == 90 && vm.stats.pingMs >= 0 }
        val a = show { MonitorScreen(vm) }
        val stats = vm.stats
        assertTrue(a.texts().toString(), a.texts().containsAll(listOf(
            "90%", "31°C", "${stats.storageFreeGb} GB", "N/A", "${stats.ramUsedMb}/${stats.ramTotalMb} MB"
        )))
        // The ping is measured afresh every 2 s, so only its form is fixed.
        assertTrue(a.texts().toString(), a.texts().any { it.matches(Regex("\\d+ ms")) })
        a.click("Đo mạng")
        waitFor { vm.message != null }
        assertTrue(a.texts().toString(), a.texts().any { it.startsWith("Ping hiện tại: ") && it.endsWith(" ms") })
    }

    @Test
    fun vipShowsLicenseWalletKeysAndTools() {
        val vm = viewModel()
        vm.grant()
        vm.register("vi@booster.test", "vi", "mat-khau-3")
        waitFor { vm.account != null && vm.storeProducts.isNotEmpty() }
        backend.setWallet("vi", 60_000)
        vm.buyKey(vm.storeProducts.first())
        waitFor { !vm.purchasing }
        cacheFile(2048)
        val a = show { VipScreen(vm) }
        val key = vm.myKeys.single().key
        assertTrue(a.texts().toString(), a.texts().containsAll(listOf("FULL", "BCK-STONE-••••IJKL", "10 ngày", "vi", "10,000đ", key, "UNUSED", "2 KB")))
        a.click("Dùng key này")
        waitFor { !vm.loading }
        assertTrue(a.texts().toString(), "Máy chủ license thử nghiệm từ chối kích hoạt key $key" in a.texts())
        a.click("Dọn cache")
        waitFor { vm.message == "Đã dọn 2 KB cache ứng dụng" }
        a.click("Mua / gia hạn key")
        assertTrue(vm.showStore)
    }

    @Test
    fun settingsSwitchChannelShowPermissionsAndOpenPages() {
        val vm = viewModel()
        vm.grant()
        val a = show { SettingsScreen(vm) {} }
        assertTrue(a.texts().toString(), a.texts().containsAll(listOf("Stable", "Chưa cấp", "1.0.0", "Bạn đang dùng bản mới nhất.", "support@booster.example")))
        a.click("Beta")
        waitFor { vm.config?.androidVersion == "1.1.0" }
        assertEquals("beta", prefs.channel)
        assertTrue(a.texts().toString(), a.texts().containsAll(listOf("Có bản 1.1.0 mới!", "beta@booster.example", "Discord")))

        a.click("Overlay")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextPage().action)
        a.click("DND")
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextPage().action)
        a.click("Pin")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextPage().action)
        a.click("Thông báo")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())

        a.type("API URL", "127.0.0.1:4000/api")
        a.click("Lưu API URL")
        assertEquals("API URL phải bắt đầu bằng http:// hoặc https://", vm.error)
        assertEquals(backend.url(), prefs.apiUrl)
    }
}
