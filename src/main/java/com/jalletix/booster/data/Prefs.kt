package com.jalletix.booster.data

import android.content.Context
import android.content.SharedPreferences

/** Cài đặt & phiên làm việc, lưu trong SharedPreferences. */
class Prefs(context: Context) {
    /**
     * All setters use apply(): the new value is readable at once, but the disk write is
     * asynchronous.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("bck_booster", Context.MODE_PRIVATE)

    /**
     * Trailing slashes are stripped on write, so "…/api/" is stored as "…/api" and paths can be
     * appended with a leading slash.
     */
    var apiUrl: String
        get() = sp.getString("api_url", DEFAULT_API) ?: DEFAULT_API
        set(v) = sp.edit().putString("api_url", v.trimEnd('/')).apply()

    /** Kênh cập nhật. */
    var channel: String
        get() = sp.getString("channel", "stable") ?: "stable"
        set(v) = sp.edit().putString("channel", v).apply()

    /** Chuỗi license JSON đã cache (để dùng lại khi offline). */
    var licenseJson: String?
        get() = sp.getString("license_json", null)
        set(v) = sp.edit().putString("license_json", v).apply()

    /**
     * Epoch milliseconds of the last save. A value of 0 means cleared or never saved.
     */
    var cachedAt: Long
        get() = sp.getLong("cached_at", 0L)
        set(v) = sp.edit().putLong("cached_at", v).apply()

    var overlayEnabled: Boolean
        get() = sp.getBoolean("overlay", false)
        set(v) = sp.edit().putBoolean("overlay", v).apply()

    var dndEnabled: Boolean
        get() = sp.getBoolean("dnd", false)
        set(v) = sp.edit().putBoolean("dnd", v).apply()

    /** Lần boost gần nhất. */
    var lastBoost: String?
        get() = sp.getString("last_boost", null)
        set(v) = sp.edit().putString("last_boost", v).apply()

    /** Access token của phiên đăng nhập. */
    var accessToken: String?
        get() = sp.getString("access_token", null)
        set(v) = sp.edit().putString("access_token", v).apply()

    /**
     * Writing null removes the key, so the getter returns null again.
     */
    var refreshToken: String?
        get() = sp.getString("refresh_token", null)
        set(v) = sp.edit().putString("refresh_token", v).apply()

    /** Tên tài khoản. */
    var accountName: String?
        get() = sp.getString("account_name", null)
        set(v) = sp.edit().putString("account_name", v).apply()

    /** Số dư tài khoản, đã cache. */
    var accountBalance: Long
        get() = sp.getLong("account_balance", 0L)
        set(v) = sp.edit().putLong("account_balance", v).apply()

    /** Đã xin quyền thông báo chưa. */
    var notificationAsked: Boolean
        get() = sp.getBoolean("notif_asked", false)
        set(v) = sp.edit().putBoolean("notif_asked", v).apply()

    /** Đích đo ping, dạng host:port. */
    var pingTarget: String
        get() = sp.getString("ping_target", DEFAULT_PING) ?: DEFAULT_PING
        set(v) = sp.edit().putString("ping_target", v).apply()

    companion object {
        const val DEFAULT_API = "http://10.0.2.2:4000/api"
        const val DEFAULT_PING = "8.8.8.8:53"
    }
}
