/*
 * Bundles the user's profile, balance and license keys into one value.
 */
package com.jalletix.booster.data

data class AppMe(
    val profile: UserProfile,
    val balance: Long,
    val keys: List<MyLicenseKey>
)
