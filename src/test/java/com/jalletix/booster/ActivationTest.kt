package com.jalletix.booster

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import com.jalletix.booster.ui.screens.SettingsScreen
import com.jalletix.booster.util.Hwid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ActivationTest : AppTest() {
    @Test
    fun activationNeedsElevenCharactersAndIsRefused() {
        val a = launch()
        val button = { a.nodes().first { "KÍCH HOẠT NGAY" in it.texts() } }
        a.type("License key", "bck-stone-")
        assertTrue(SemanticsProperties.Disabled in button().config)
        a.type("License key", "bck-stone-1234")
        assertFalse(SemanticsProperties.Disabled in button().config)
        a.click("KÍCH HOẠT NGAY")
        waitFor { !a.vm().loading }
        assertTrue(a.texts().toString(), "Máy chủ license thử nghiệm từ chối kích hoạt key BCK-STONE-1234" in a.texts())
        assertNull(a.vm().license)
        assertNull(prefs.licenseJson)
    }

    @Test
    fun trialIsRefused() {
        val a = launch()
        a.click("Dùng thử miễn phí")
        waitFor { !a.vm().loading }
        assertTrue(a.texts().toString(), "Máy chủ license thử nghiệm từ chối dùng thử cho ${Hwid.get(app)}" in a.texts())
        assertNull(a.vm().license)
        assertEquals(listOf("GET /app/config", "POST /license/trial"), backend.requests)
    }

    @Test
    fun apiUrlMustBeHttpAndIsStoredThenConfigReloads() {
        val a = launch()
        a.click("Cài đặt API")
        a.type("API URL", "ftp://127.0.0.1/api")
        a.click("Lưu API URL")
        assertTrue(a.texts().toString(), "API URL phải bắt đầu bằng http:// hoặc https://" in a.texts())
        assertEquals(backend.url(), prefs.apiUrl)
        a.type("API URL", " ${backend.url()}/ ")
        a.click("Lưu API URL")
        waitFor { backend.requests.size == 2 }
        assertEquals(backend.url(), prefs.apiUrl)
        assertEquals("GET /app/config", backend.requests.last())
        assertNull(a.vm().error)
    }

    @Test
    fun copiesHwid() {
        launch().click("Copy HWID")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(Hwid.get(app), clip.getItemAt(0).text.toString())
    }

    @Test
    fun linksAndUpdateDownloadOpenTheirPages() {
        prefs.channel = "beta"
        val a = launch()
        a.click("Zalo")
        val zalo = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, zalo.action)
        assertEquals("https://zalo.me/0900000000", zalo.dataString)
        a.click("Website")
        assertEquals("https://beta.booster.example", shadowOf(app).nextStartedActivity.dataString)
        val vm = a.vm()
        show { SettingsScreen(vm) {} }.click("Tải bản mới")
        val download = shadowOf(app).nextStartedActivity
        assertEquals("https://booster.example/download/bck-stone-1.1.0-beta.apk", download.dataString)
        assertTrue(download.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
