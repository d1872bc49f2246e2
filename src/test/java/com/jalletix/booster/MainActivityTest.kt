package com.jalletix.booster

import android.content.ComponentName
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.jalletix.booster.service.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun splashGivesWayToActivationScreen() {
        val activity = start(MainActivity::class.java)
        pump()
        assertTrue(activity.texts().toString(), "Đang khởi động hệ thống VIP..." in activity.texts())
        waitFor { !activity.vm().booting }
        assertTrue(activity.texts().toString(), "KÍCH HOẠT NGAY" in activity.texts())
        assertTrue(activity.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("BCK STONE") })
        assertEquals("1.0.0", activity.vm().config?.androidVersion)
        assertEquals("GET /app/config", backend.requests.first())
    }

    @Test
    fun resumeRefreshesOnlyASignedCachedLicense() {
        // Signed by no key that the app trusts: neither the start nor the resume may use it.
        prefs.licenseJson = """{"alg":"rsa-sha256","signedPayload":"eyJvayI6dHJ1ZX0=","signature":"AAAA"}"""
        val a = launch()
        assertNull(a.vm().license)
        assertFalse(backend.requests.contains("POST /license/validate"))
        assertTrue(a.texts().toString(), "KÍCH HOẠT NGAY" in a.texts())
        assertTrue(prefs.licenseJson!!.contains("AAAA"))
    }

    @Test
    fun licensedShellShowsTopBarAndFiveTabs() {
        val a = launch()
        a.vm().grant()
        val texts = a.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("FULL", "BCK-STONE-••••IJKL", "BOOSTER · ANDROID", "Tổng quan", "Booster", "Theo dõi", "VIP", "Cài đặt")))
        a.click("Theo dõi")
        assertTrue(a.texts().toString(), "KIỂM TRA MẠNG" in a.texts())
        a.click("VIP")
        a.click("Đăng nhập / Mua key")
        assertTrue(a.texts().toString(), "KEY STORE" in a.texts())
    }

    @Test
    fun loggingOutTheKeyTurnsOverlayOffAndReturnsToActivation() {
        prefs.overlayEnabled = true
        val a = launch()
        a.vm().grant()
        a.click("Cài đặt")
        a.click("Đăng xuất key")
        assertNull(a.vm().license)
        assertFalse(prefs.overlayEnabled)
        assertEquals(ComponentName(app, OverlayService::class.java), shadowOf(app).nextStoppedService.component)
        assertTrue(a.texts().toString(), "KÍCH HOẠT NGAY" in a.texts())
    }
}
