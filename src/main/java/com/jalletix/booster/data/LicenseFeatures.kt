/*
 * Three feature flags, each false unless explicitly passed as true.
 */
package com.jalletix.booster.data

data class LicenseFeatures(
    val optimizer: Boolean = false,
    val macro: Boolean = false,
    val booster: Boolean = false
)
