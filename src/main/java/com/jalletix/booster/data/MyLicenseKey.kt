/*
 * Holds one license key record plus a single-line text label built from its fields.
 */
package com.jalletix.booster.data

data class MyLicenseKey(
    val id: String,
    val key: String,
    val packageName: String,
    val status: String,
    val expiresAt: String?,
    val productName: String?,
) {
    /**
     * Uses packageName when productName is null, giving "com.app · ACTIVE · KEY".
     */
    val display: String get() = "${productName ?: packageName} · $status · $key"
}
