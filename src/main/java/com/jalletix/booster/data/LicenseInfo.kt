/*
 * Holds one license record with its signature fields, and works out expiry state on each read by
 * parsing the ISO-8601 expiresAt instant and comparing it with the current clock.
 */
package com.jalletix.booster.data

import java.time.Duration
import java.time.Instant

data class LicenseInfo(
    val key: String,
    val packageName: String,
    val features: LicenseFeatures,
    val hwid: String,
    val status: String,
    val activatedAt: String?,
    val expiresAt: String?,
    val maxDevices: Int,
    val validUntil: String?,
    val signature: String,
    val alg: String,
    val signedPayload: String
) {
    /**
     * A missing or unparseable expiresAt counts as not expired.
     */
    val isExpired: Boolean get() {
        return expiresAt?.let { expiry ->
            runCatching {
                Instant.parse(expiry).isBefore(Instant.now())
            }.getOrDefault(false)
        } ?: false
    }

    /**
     * Null when expiresAt is missing or unparseable; whole days truncated toward zero, so 36 hours
     * left gives 1 and 36 hours past gives -1.
     */
    val remainingDays: Long? get() {
        return expiresAt?.let { expiry ->
            runCatching {
                Duration.between(Instant.now(), Instant.parse(expiry)).toDays()
            }.getOrNull()
        }
    }
}
