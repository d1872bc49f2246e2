/*
 * Holds the app's remote configuration: versions, download link, website, support contacts and
 * notices. The companion builds it from a JSON object and uses defaults for anything missing.
 */
package com.jalletix.booster.data

import org.json.JSONArray
import org.json.JSONObject

data class AppConfig(
    val version: String = "1.0.0",
    val androidVersion: String = "1.0.0",
    val androidMinVersion: String = "1.0.0",
    val androidDownloadUrl: String = "",
    val androidNotes: String = "",
    val websiteUrl: String = "https://shop.example",
    val support: SupportInfo = SupportInfo(),
    val notices: List<Notice> = emptyList()
) {
    companion object {
        /**
         * Top-level fields are read directly, and the android and support sections are read as
         * nested objects. Every read uses an opt accessor, so absent keys get defaults instead of
         * throwing.
         */
        fun from(json: JSONObject): AppConfig {
            val android = json.optJSONObject("android")
            val support = json.optJSONObject("support")
            val notices = mutableListOf<Notice>()
            // A missing notices array counts as empty, which gives an empty notice list.
            val arr = json.optJSONArray("notices") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array. A notice without a type gets INFO.
                val item = arr.optJSONObject(i) ?: continue
                notices.add(
                    Notice(
                        id = item.optString("id"),
                        title = item.optString("title"),
                        body = item.optString("body"),
                        type = item.optString("type", "INFO")
                    )
                )
            }
            // For android and support, the literal fallback applies only when the whole section is
            // absent. A section that lacks a key gives an empty string from optString instead. The
            // top-level version and websiteUrl fall back key by key.
            return AppConfig(
                version = json.optString("version", "1.0.0"),
                androidVersion = android?.optString("version") ?: "1.0.0",
                androidMinVersion = android?.optString("minVersion") ?: "1.0.0",
                androidDownloadUrl = android?.optString("downloadUrl") ?: "",
                androidNotes = android?.optString("notes") ?: "",
                websiteUrl = json.optString("websiteUrl", "https://shop.example"),
                support = SupportInfo(
                    zalo = support?.optString("zalo") ?: "https://zalo.me/0123456789",
                    email = support?.optString("email") ?: "support@mail.example",
                    phone = support?.optString("phone") ?: "0123456789",
                    discord = support?.optString("discord") ?: ""
                ),
                notices = notices
            )
        }
    }
}
