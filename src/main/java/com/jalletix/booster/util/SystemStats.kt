/*
 * Gathers one reading of device load as a DeviceStats value: CPU share from /proc/stat, RAM from
 * ActivityManager, battery level and temperature from the sticky battery broadcast, free space on
 * the data partition, and TCP connect time to a configured host. snapshot calls the readers in
 * turn. The CPU, battery, storage and ping readers each catch their own exceptions and return a
 * fallback value. The only state is the lastTotal/lastIdle pair, which carries /proc/stat counters
 * from one snapshot to the next.
 */
package com.jalletix.booster.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import com.jalletix.booster.data.DeviceStats
import com.jalletix.booster.data.Prefs
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.roundToInt

class SystemStats(private val context: Context) {
    /**
     * Counters from the previous read of the aggregate cpu line; while lastTotal is still zero,
     * CPU is reported as 0.
     */
    private var lastTotal: Long = 0
    private var lastIdle: Long = 0

    fun snapshot(): DeviceStats {
        val (cpu, ramPct, ramUsed, ramTotal) = readCpuAndRam()
        val (battery, temp) = readBattery()
        val storage = readStorage()
        val ping = ping()
        return DeviceStats(
            cpuPercent = cpu,
            ramPercent = ramPct,
            ramUsedMb = ramUsed,
            ramTotalMb = ramTotal,
            batteryPercent = battery,
            batteryTemp = temp,
            pingMs = ping,
            storageFreeGb = storage,
            fps = "N/A"
        )
    }

    private fun readCpuAndRam(): CpuRam {
        var cpu = 0f
        try {
            // CPU usage is the non-idle share of the jiffies elapsed since the previous call
            val line = File("/proc/stat").readLines().firstOrNull { it.startsWith("cpu ") }
            if (line != null) {
                val parts = line.trim().split(Regex("\\s+"))
                // parts[0] is the "cpu" label, so parts[4] is the fourth counter, taken as idle.
                if (parts.size >= 5) {
                    val idle = parts[4].toLongOrNull() ?: 0L
                    val total = parts.drop(1).mapNotNull { it.toLongOrNull() }.sum()
                    // Example: total going from 1000 to 1200 with idle going from 800 to 850 gives
                    // 150 busy out of 200, so 75%. An unchanged total is skipped, which also
                    // avoids dividing by zero.
                    if (lastTotal > 0 && total > lastTotal) {
                        val totalDiff = total - lastTotal
                        val idleDiff = idle - lastIdle
                        cpu = (100f * (totalDiff - idleDiff).toFloat() / totalDiff.toFloat()).coerceIn(0f, 100f)
                    }
                    lastTotal = total
                    lastIdle = idle
                }
            }
        } catch (_: Exception) {
            // Android 8 and newer deny apps /proc/stat: -1 marks CPU as not read, not as 0%.
            cpu = -1f
        }

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Bytes to MiB with integer division, so fractions are dropped.
        val total = mi.totalMem / 1024 / 1024
        val avail = mi.availMem / 1024 / 1024
        val used = total - avail
        val ramPercent = if (total > 0) (used.toFloat() / total.toFloat() * 100f) else 0f
        return CpuRam(cpu, ramPercent, used, total)
    }

    private fun readBattery(): Pair<Int, Float> {
        return try {
            // With a null receiver this only returns the last sticky battery intent; a null intent
            // gives 0 to 0.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) ?: 0
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            // Example: level 45 on scale 50 gives 90.
            val pct = if (scale > 0) ((level * 100f) / scale).roundToInt() else 0
            val tempInt = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
            // The extra is in tenths of a degree Celsius, so 325 becomes 32.5.
            pct to (tempInt / 10f)
        } catch (_: Exception) { 0 to 0f }
    }

    private fun readStorage(): Long {
        return try {
            val stat = StatFs(Environment.getDataDirectory().absolutePath)
            val free = stat.availableBytes
            // Whole GiB, rounded down, so 1.9 GiB reads as 1.
            free / 1024 / 1024 / 1024
        } catch (_: Exception) { 0L }
    }

    // Time to open a TCP connection to the ping target setting (a public DNS server by default), or
    // -1 on failure
    private fun ping(): Int {
        return try {
            val start = System.currentTimeMillis()
            Socket().use { socket ->
                val target = Prefs(context).pingTarget
                // The setting must be host:port, split at the last colon; without a colon the port
                // parse throws and the result is -1.
                val address = InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt())
                // Connections slower than 900 ms time out and report -1.
                socket.connect(address, 900)
            }
            (System.currentTimeMillis() - start).toInt()
        } catch (_: Exception) {
            -1
        }
    }

    private data class CpuRam(val cpu: Float, val ramPercent: Float, val usedMb: Long, val totalMb: Long)
}
