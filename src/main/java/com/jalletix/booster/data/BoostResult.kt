/*
 * Outcome of a boost: memory freed (MB), cache freed (KB), DND state and apps killed.
 */
package com.jalletix.booster.data

data class BoostResult(
    val freedMb: Long,
    val cacheFreedKb: Long,
    val dndEnabled: Boolean,
    val killedApps: Int
)
