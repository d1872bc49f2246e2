package com.jalletix.booster

import android.util.Base64
import com.jalletix.booster.data.ApiClient
import com.jalletix.booster.data.ApiException
import com.jalletix.booster.data.AppConfig
import com.jalletix.booster.data.LicenseFeatures
import com.jalletix.booster.data.LicenseInfo
import com.jalletix.booster.data.LicenseManager
import com.jalletix.booster.util.AppUpdate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import java.time.Instant

class RulesTest : AppTest() {
    private val api by lazy { ApiClient(prefs) }
    private val manager by lazy { LicenseManager(app, prefs, api) }

    private fun fromNow(hours: Long) = Instant.now().plus(Duration.ofHours(hours)).toString()

    @Test
    fun licenseIsUsableOnlyOnThisDeviceUnexpiredAndWithinGrace() {
        val ok = LicenseInfo(
            "BCK-STONE-ABCD-EFGH-IJKL", "FULL", LicenseFeatures(), manager.hwid.lowercase(), "ACTIVE",
            null, fromNow(36), 1, fromNow(-71), "", "rsa-sha256", ""
        )
        assertTrue(manager.usable(ok))
        assertEquals(1L, ok.remainingDays)
        assertFalse(manager.usable(ok.copy(alg = "none")))
        assertFalse(manager.usable(ok.copy(hwid = "HWID-000000000000000000000000")))
        assertFalse(manager.usable(ok.copy(status = "REVOKED")))
        assertFalse(manager.usable(ok.copy(expiresAt = fromNow(-1))))
        assertFalse(manager.usable(ok.copy(validUntil = fromNow(-73))))
        // An unreadable expiry counts as none.
        assertTrue(manager.usable(ok.copy(expiresAt = "sắp hết hạn")))
        assertNull(ok.copy(expiresAt = "sắp hết hạn").remainingDays)
        assertEquals("SHORT-KEY", manager.maskKey("SHORT-KEY"))
    }

    @Test
    fun onlyTheEmbeddedKeysSignatureVerifies() {
        val payload = """{"key":"K","package":"FULL","hwid":"${manager.hwid}","status":"ACTIVE"}""".toByteArray()
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(other.private); update(payload) }.sign()
        val raw = JSONObject().put("alg", "rsa-sha256").put("signedPayload", Base64.encodeToString(payload, Base64.NO_WRAP))
            .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP)).toString()
        assertNull(manager.verify(raw))
        assertNull(manager.verify("không phải JSON"))
        prefs.licenseJson = raw
        assertNull(manager.cached())
    }

    @Test
    fun updateIsOfferedOnlyForANewerVersion() {
        assertEquals("1.0.0", AppUpdate.currentVersion(app))
        val newer = { v: String -> AppUpdate.isUpdateAvailable(app, AppConfig(androidVersion = v)) }
        assertTrue(newer("1.0.1"))
        assertTrue(newer("1.10"))
        assertFalse(newer("1.0"))
        assertFalse(newer("0.9.12"))
    }

    @Test
    fun configFallsBackWhereFieldsAreMissing() {
        val config = AppConfig.from(JSONObject("""{"android":{"version":"2.0.0"},"notices":[1,{"id":"n","title":"T"}]}"""))
        assertEquals("2.0.0", config.androidVersion)
        assertEquals("", config.androidDownloadUrl)
        assertEquals("https://zalo.me/0123456789", config.support.zalo)
        assertEquals(listOf("INFO"), config.notices.map { it.type })
    }

    @Test
    fun apiErrorsCarryTheServersCodeOrNameTheFault() {
        val login = assertThrows(ApiException::class.java) { runBlocking { api.me() } }
        assertEquals("LOGIN_REQUIRED", login.code)
        assertTrue(backend.requests.isEmpty())
        val refused = assertThrows(ApiException::class.java) { runBlocking { api.login("ai-do", "sai") } }
        assertEquals("INVALID_CREDENTIALS", refused.code)
        assertEquals("Sai tên đăng nhập hoặc mật khẩu", refused.message)
        prefs.apiUrl = backend.url().removeSuffix("/api") + "/html"
        assertEquals("INVALID_RESPONSE", assertThrows(ApiException::class.java) { runBlocking { api.config() } }.code)
    }

    @Test
    fun probeWithNothingListeningMeasuresNoPing() {
        prefs.pingTarget = "127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        val vm = viewModel()
        vm.probeNetwork()
        waitFor { vm.message != null }
        assertEquals("Không đo được ping", vm.message)
        assertEquals(-1, vm.stats.pingMs)
    }
}
