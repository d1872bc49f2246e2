package com.jalletix.booster.data

import android.content.Context
import android.util.Base64
import com.jalletix.booster.util.Hwid
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/**
 * Vòng đời license phía máy: activate, lưu cache, verify chữ ký RSA, kiểm tra HWID.
 * Chữ ký được kiểm cục bộ BẰNG PUBLIC KEY nhúng trong app — dùng được cả khi offline.
 */
class LicenseManager(
    private val context: Context,
    private val prefs: Prefs,
    private val api: ApiClient,
) {
    /**
     * Computed on first use, then reused for every HWID comparison and request.
     */
    val hwid: String by lazy { Hwid.get(context) }

    /** Trả license đã cache (đã verify), hoặc null. Không gọi mạng. */
    fun cached(): LicenseInfo? {
        val raw = prefs.licenseJson ?: return null
        // A cache that fails signature or usability checks returns null but stays stored.
        return verify(raw)?.takeIf { usable(it) }
    }

    suspend fun activate(key: String): LicenseInfo {
        // Surrounding spaces and letter case are removed before sending, so " ab-12 " is sent as
        // "AB-12".
        val normalized = key.trim().uppercase()
        val (_, raw) = api.activate(normalized, hwid)
        val info = verify(raw) ?: throw ApiException("Chữ ký license không hợp lệ", "INVALID_SIGNATURE")
        // Checked before save, so the cache never holds a license signed for a different HWID.
        if (!info.hwid.equals(hwid, ignoreCase = true)) {
            throw ApiException("License gắn với thiết bị khác", "HWID_MISMATCH")
        }
        save(raw)
        return info
    }

    /** Kích hoạt dùng thử theo HWID (không cần key). */
    suspend fun startTrial(): LicenseInfo {
        val (_, raw) = api.trial(hwid)
        val info = verify(raw) ?: throw ApiException("Chữ ký license không hợp lệ", "INVALID_SIGNATURE")
        if (!info.hwid.equals(hwid, ignoreCase = true)) {
            throw ApiException("License gắn với thiết bị khác", "HWID_MISMATCH")
        }
        save(raw)
        return info
    }

    /**
     * Làm mới trạng thái licensed/expired từ server (khi online). Khi offline hoặc lỗi,
     * giữ nguyên cache đang còn hạn.
     */
    suspend fun refresh(): LicenseInfo? {
        val cached = cached() ?: return null
        return try {
            val (_, raw) = api.validate(cached.key, hwid)
            // A response that fails verification is not saved. The earlier cache is returned only
            // if it is still usable.
            verify(raw)?.also { save(raw) } ?: cached.takeIf { usable(it) }
        } catch (_: Exception) {
            // Network or parsing failures fall back to the cached license under the same usability
            // rule.
            cached.takeIf { usable(it) }
        }
    }

    /** Còn được cho phép dùng: chưa hết hạn quá 72h offline grace. */
    fun usable(info: LicenseInfo): Boolean {
        if (info.alg != "rsa-sha256") return false
        if (!info.hwid.equals(hwid, ignoreCase = true)) return false
        if (info.status == "REVOKED" || info.status == "EXPIRED") return false
        if (info.isExpired) return false
        val until = info.validUntil?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // Grace window: a validUntil of day 1 10:00 stays usable until day 4 10:00. A missing or
        // unparseable validUntil skips this check.
        if (until != null && until.plus(Duration.ofHours(72)).isBefore(Instant.now())) return false
        return true
    }

    fun clear() {
        prefs.licenseJson = null
        prefs.cachedAt = 0
    }

    /**
     * Keys shorter than 12 characters come back unmasked. A 16-character key keeps its first 10
     * and last 4.
     */
    fun maskKey(key: String): String =
        if (key.length >= 12) key.take(10) + "••••" + key.takeLast(4) else key

    /** Verify chữ ký RSA-SHA256 trên signedPayload bằng public key nhúng. */
    fun verify(raw: String): LicenseInfo? {
        return try {
            val obj = JSONObject(raw)
            if (obj.optString("alg") != "rsa-sha256") return null
            // Bad Base64 throws, and the catch below turns that into null.
            val signedPayload = Base64.decode(obj.optString("signedPayload"), Base64.DEFAULT)
            val signature = Base64.decode(obj.optString("signature"), Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT))
            val pub = KeyFactory.getInstance("RSA").generatePublic(keySpec)
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(pub)
            sig.update(signedPayload)
            // The signature covers the decoded payload bytes, so the payload is parsed as JSON
            // only after it verifies.
            if (!sig.verify(signature)) return null

            val payloadObj = JSONObject(String(signedPayload, Charsets.UTF_8))
            // A payload with no "ok" field counts as ok.
            if (!payloadObj.optBoolean("ok", true)) return null
            // The original encoded fields are kept so the stored license can be verified again.
            LicenseInfoParser.parse(payloadObj).copy(
                signature = obj.optString("signature"),
                alg = obj.optString("alg"),
                signedPayload = obj.optString("signedPayload"),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The raw response is stored rather than parsed fields, so every cached() read re-verifies the
     * signature.
     */
    private fun save(raw: String) {
        prefs.licenseJson = raw
        prefs.cachedAt = System.currentTimeMillis()
    }

    companion object {
        const val PUBLIC_KEY_BASE64 =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6OT+m94sgtx26kaJev08yLRj6EctZ1ZTBEP58qXPukll3acRjvQ0biebPWye2TQYbZuIU8Q5956gfkPpVevh5hr600HslIBabWa+zzyPdiPT7F7JdqfvM6TQxR02Ye3mLSInOzCvnCTGh93jOF402V+qMGqOky2TlahdZ5PM/mniE0/8EU01dIbn/ZW76jv/TPVJSnQQQJLCezJ3QgmeVnG7ga9agvhsM6MKcprSB2mstnV+IBx2qkY4dii1YXCVFGG5EnUdRzzDp5yzJUe0wLo0vpu82L/+BvC1NWfZd4khT2RD+PdyRE0oFWdqzZpT3iirz4801a3IDo60MtuhvQIDAQAB"
    }
}
