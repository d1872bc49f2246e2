/*
 * Snapshot of device readings where every field has a default: pingMs is -1 and fps is the text
 * N/A, not zero.
 */
package com.jalletix.booster.data

data class DeviceStats(
    val cpuPercent: Float = 0f,
    val ramPercent: Float = 0f,
    val ramUsedMb: Long = 0L,
    val ramTotalMb: Long = 0L,
    val batteryPercent: Int = 0,
    val batteryTemp: Float = 0f,
    val pingMs: Int = -1,
    val storageFreeGb: Long = 0L,
    val fps: String = "N/A"
)
