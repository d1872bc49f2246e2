/*
 * Talks to a JSON HTTP backend for app configuration, license activation and checks, account login
 * and registration, the key store and purchases, and turns each reply into app models. Every
 * public call moves to the IO dispatcher and goes through request. request builds the URL from the
 * stored base address, adds a bearer token when asked, and either unwraps the reply envelope into
 * its data object or throws ApiException. Prefs is shared state: it supplies the base URL, channel
 * and access token, and login, register, me, purchase and logout write tokens, account name or
 * balance back into it. me and purchase need a token stored by an earlier login or register.
 */
package com.jalletix.booster.data

import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val prefs: Prefs) {
    /**
     * One client is reused for every call. A connect slower than 15 seconds, or a read that stalls
     * for 25, fails with OkHttp's own exception, which is not wrapped in ApiException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    suspend fun config(): AppConfig = withContext(Dispatchers.IO) {
        val data = request("GET", "/app/config?channel=${prefs.channel}", null, false)
        AppConfig.from(data)
    }

    suspend fun activate(key: String, hwid: String): Pair<LicenseInfo, String> = withContext(Dispatchers.IO) {
        val response = request("POST", "/license/activate", JSONObject().apply {
            put("key", key)
            put("hwid", hwid)
            put("platform", "APK")
            put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("appVersion", "1.0.0")
        }, false)
        // The second value of the Pair is the unwrapped data object turned back into text, not the
        // full reply envelope.
        LicenseInfoParser.parse(response) to response.toString()
    }

    suspend fun validate(key: String, hwid: String): Pair<LicenseInfo, String> = withContext(Dispatchers.IO) {
        val response = request("POST", "/license/validate", JSONObject().apply {
            put("key", key)
            put("hwid", hwid)
        }, false)
        LicenseInfoParser.parse(response) to response.toString()
    }

    suspend fun trial(hwid: String): Pair<LicenseInfo, String> = withContext(Dispatchers.IO) {
        val response = request("POST", "/license/trial", JSONObject().apply {
            put("hwid", hwid)
            put("platform", "APK")
            put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}")
        }, false)
        LicenseInfoParser.parse(response) to response.toString()
    }

    suspend fun login(identifier: String, password: String): AuthSession = withContext(Dispatchers.IO) {
        val data = request("POST", "/auth/login", JSONObject().apply {
            put("identifier", identifier)
            put("password", password)
        }, false)
        // Tokens and profile are saved to Prefs before the session is returned, so authenticated
        // calls made later can use the token.
        parseSession(data).also { saveSession(it) }
    }

    suspend fun register(email: String, username: String, password: String, referral: String? = null): AuthSession = withContext(Dispatchers.IO) {
        val data = request("POST", "/auth/register", JSONObject().apply {
            put("email", email)
            put("username", username)
            put("password", password)
            // The ref field is sent only for a non-blank referral, so a null or blank referral
            // leaves it out of the body.
            if (!referral.isNullOrBlank()) put("ref", referral)
        }, false)
        parseSession(data).also { saveSession(it) }
    }

    suspend fun me(): AppMe = withContext(Dispatchers.IO) {
        val data = request("GET", "/app/me", null, true)
        val profile = parseProfile(data.optJSONObject("profile"))
        val keys = parseKeys(data.optJSONArray("keys"))
        prefs.accountName = profile.username
        // The top-level balance takes priority, and the profile balance is the fallback. For
        // example, with no top-level balance and a profile balance of 500, both Prefs and the
        // returned AppMe get 500.
        prefs.accountBalance = data.optLong("balance", profile.balance)
        AppMe(profile, data.optLong("balance", profile.balance), keys)
    }

    suspend fun store(): List<StoreProduct> = withContext(Dispatchers.IO) {
        val data = request("GET", "/app/store?platform=APK", null, false)
        // A missing items array gives an empty list, and entries that are not objects are skipped.
        val arr = data.optJSONArray("items") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // A compareAtPrice of 0 or an absent one becomes null, and so does a blank badge.
                // A missing platforms array gives an empty list.
                add(StoreProduct(
                    id = item.optString("id"),
                    slug = item.optString("slug"),
                    name = item.optString("name"),
                    shortDesc = item.optString("shortDesc"),
                    price = item.optLong("price"),
                    compareAtPrice = item.optLong("compareAtPrice").takeIf { it > 0 },
                    badge = item.optString("badge").takeIf { it.isNotBlank() },
                    stock = item.optInt("stock"),
                    packageName = item.optString("package"),
                    platforms = buildList {
                        item.optJSONArray("platforms")?.let { arr ->
                            for (i in 0 until arr.length()) add(arr.optString(i))
                        }
                    },
                    warrantyDays = item.optInt("warrantyDays")
                ))
            }
        }
    }

    suspend fun purchase(productId: String, coupon: String? = null): PurchaseResult = withContext(Dispatchers.IO) {
        val data = request("POST", "/app/keys/purchase", JSONObject().apply {
            put("productId", productId)
            // The quantity is fixed at 1 for each purchase.
            put("quantity", 1)
            put("platform", "APK")
            if (!coupon.isNullOrBlank()) put("couponCode", coupon)
        }, true)
        val keys = mutableListOf<String>()
        data.optJSONArray("keys")?.let { arr ->
            for (i in 0 until arr.length()) keys += arr.optString(i)
        }
        val order = data.optJSONObject("order")
        val product = data.optJSONObject("product")
        // A missing order object gives an empty order code and a total of 0. walletBalance falls
        // back to the balance already in Prefs, and the chosen value is written back to Prefs.
        PurchaseResult(
            orderCode = order?.optString("code").orEmpty(),
            total = order?.optLong("total") ?: 0,
            keys = keys,
            walletBalance = data.optLong("walletBalance", prefs.accountBalance).also { prefs.accountBalance = it },
            productName = product?.optString("name").orEmpty(),
            packageName = product?.optString("package").orEmpty()
        )
    }

    /**
     * Only local account state is cleared; no request is sent to the server.
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        prefs.accessToken = null
        prefs.refreshToken = null
        prefs.accountName = null
        prefs.accountBalance = 0L
    }

    private fun parseSession(data: JSONObject): AuthSession {
        val profile = parseProfile(data.optJSONObject("user"))
        return AuthSession(
            profile = profile,
            accessToken = data.optString("accessToken"),
            refreshToken = data.optString("refreshToken")
        )
    }

    /**
     * A null user object gives empty strings, a balance of 0 and the BRONZE tier. When the object
     * is present, a missing field reads back as an empty string from optString, so the BRONZE
     * default is used only when the whole object is absent.
     */
    private fun parseProfile(user: JSONObject?): UserProfile = UserProfile(
        id = user?.optString("id").orEmpty(),
        username = user?.optString("username").orEmpty(),
        email = user?.optString("email").orEmpty(),
        balance = user?.optLong("balance") ?: 0L,
        vipTier = user?.optString("vipTier") ?: "BRONZE"
    )

    private fun parseKeys(arr: JSONArray?): List<MyLicenseKey> {
        // A null array gives an empty list. Blank expiresAt or productName values become null.
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                add(
                    MyLicenseKey(
                        id = item.optString("id"),
                        key = item.optString("key"),
                        packageName = item.optString("package"),
                        status = item.optString("status"),
                        expiresAt = item.optString("expiresAt").takeIf { it.isNotBlank() },
                        productName = item.optString("productName").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }

    private fun saveSession(session: AuthSession) {
        prefs.accessToken = session.accessToken
        prefs.refreshToken = session.refreshToken
        prefs.accountName = session.profile.username
        prefs.accountBalance = session.profile.balance
    }

    private fun request(method: String, path: String, body: JSONObject?, auth: Boolean = false): JSONObject {
        // Trimming removes a trailing slash from the base, so "base/" plus "/app/me" becomes
        // "base/app/me" and not a double slash.
        val url = prefs.apiUrl.trimEnd('/') + path
        // Authenticated calls fail here with LOGIN_REQUIRED before any network traffic when no
        // token is stored.
        if (auth && prefs.accessToken.isNullOrBlank()) throw ApiException("Đăng nhập tài khoản ZENITH trước khi tiếp tục", "LOGIN_REQUIRED")
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply {
                if (auth) header("Authorization", "Bearer ${prefs.accessToken}")
                if (body != null) method(method, body.toString().toRequestBody(jsonType)) else method(method, null)
            }
            .build()
        // execute blocks the calling thread, which is why every caller switches to Dispatchers.IO.
        // use closes the response on every exit path.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string()
            // Parsing happens before the status check. A non-JSON error page therefore raises
            // INVALID_RESPONSE, not an HTTP-code error.
            val parsed = runCatching { JSONObject(text.orEmpty()) }
                .getOrElse { throw ApiException("Máy chủ trả về dữ liệu không hợp lệ", "INVALID_RESPONSE") }
            // A call succeeds only with an HTTP success status and "ok" set to true, so a 200
            // reply with ok false still throws. For a 503 with no error object, the code falls
            // back to HTTP_503 and the message includes 503.
            if (!response.isSuccessful || !parsed.optBoolean("ok")) {
                val error = parsed.optJSONObject("error")
                throw ApiException(error?.optString("message").takeIf { !it.isNullOrBlank() } ?: "Lỗi máy chủ (${response.code})", error?.optString("code").takeIf { !it.isNullOrBlank() } ?: "HTTP_${response.code}")
            }
            // A missing data object becomes an empty one, so the callers' opt lookups return their
            // defaults.
            return parsed.optJSONObject("data") ?: JSONObject()
        }
    }
}
