/*
 * Builds a LicenseInfo from a JSON object field by field, using org.json's opt getters so missing
 * keys give defaults instead of throwing.
 */
package com.jalletix.booster.data

import org.json.JSONObject

object LicenseInfoParser {
    fun parse(data: JSONObject): LicenseInfo {
        val status = data.optString("status")
        return LicenseInfo(
            key = data.optString("key"),
            packageName = data.optString("package"),
            features = data.optJSONObject("features").let { json ->
                LicenseFeatures(
                    optimizer = json?.optBoolean("optimizer") ?: false,
                    macro = json?.optBoolean("macro") ?: false,
                    booster = json?.optBoolean("booster") ?: false
                )
            },
            hwid = data.optString("hwid"),
            status = status,
            activatedAt = data.optString("activatedAt").takeUnless { it.isBlank() },
            expiresAt = data.optString("expiresAt").takeUnless { it.isBlank() },
            maxDevices = data.optInt("maxDevices", 1),
            validUntil = data.optString("validUntil").takeUnless { it.isBlank() },
            signature = data.optString("signature"),
            alg = data.optString("alg"),
            signedPayload = data.optString("signedPayload")
        )
    }
}
