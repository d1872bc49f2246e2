package com.jalletix.booster.util

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import com.jalletix.booster.data.BoostResult
import com.jalletix.booster.data.GameApp
import java.io.File

/**
 * Ускорение для игры:
 *  - отрубает фоновые процессы других приложений (killBackgroundProcesses)
 *  - чистит кэш самого приложения (освобождает память/хранилище)
 *  - включает DND — глушит уведомления
 *  - целится в RAM: считает освобождённую память
 */
class BoosterManager(private val context: Context) {

    // Сторонние приложения, известные как «жрущие фон» (best-effort список).
    private val knownBackground = listOf(
        "com.facebook.katana", "com.instagram.android", "com.zhiliaoapp.musically",
        "com.twitter.android", "com.snapchat.android", "com.microsoft.teams",
        "com.skype.raider", "com.google.android.apps.tachyon", "com.discord"
    )

    /**
     * Основной буст для игры: убить фон + очистить кэш + DND, вернуть сколько освободил.
     */
    fun boost(game: GameApp?, enableDnd: Boolean): BoostResult {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Free memory in bytes before anything is killed, used as the baseline.
        val before = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.availMem

        // 1) Убиваем фоновые процессы известных приложений (исключая текущую игру)
        var closed = 0
        knownBackground.forEach { pkg ->
            if (pkg != game?.packageName) {
                // The count is of calls that did not throw, not of processes actually ended.
                // Packages that are not installed still count.
                try { am.killBackgroundProcesses(pkg); closed++ } catch (_: Exception) {}
            }
        }

        // 2) Чистим кэш самого приложения (кэш/временные файлы) → освобождаем память и хранилище
        val cacheFreed = clearOwnCache()

        // 3) DND — глушит уведомления. Нужен доступ к «Не беспокоить».
        if (enableDnd) setDnd(true)

        // грубая оценка освобождённого (availMem растёт после killBackgroundProcesses)
        Thread.sleep(700)
        // The second reading comes after a 700 ms sleep that blocks the calling thread.
        val after = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.availMem
        // Converts bytes to MiB. A drop in free memory is clamped to 0 rather than reported as
        // negative.
        val freedRam = ((after - before) / (1024 * 1024)).coerceAtLeast(0)

        // DND is reported on only if it was requested and access is granted. The result of setDnd
        // is not checked.
        return BoostResult(freedRam, cacheFreed, enableDnd && hasDndAccess(), closed)
    }

    /** Включить/выключить «Не беспокоить». Возвращает true, если фильтр удалось установить. */
    fun setDnd(enabled: Boolean): Boolean {
        return try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Without policy access, setInterruptionFilter throws, so this returns false first.
            if (!nm.isNotificationPolicyAccessGranted) return false
            // PRIORITY lets only priority interruptions through. ALL restores normal behaviour.
            val filter = if (enabled) NotificationManager.INTERRUPTION_FILTER_PRIORITY
                         else NotificationManager.INTERRUPTION_FILTER_ALL
            nm.setInterruptionFilter(filter); true
        } catch (_: Exception) { false }
    }

    fun hasDndAccess(): Boolean = try {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.isNotificationPolicyAccessGranted
    } catch (_: Exception) { false }

    /** Чистит кэш приложения, возвращает сколько КБ освободил. */
    fun clearOwnCache(): Long {
        var freed = 0L
        // externalCacheDir can be null. listOfNotNull skips it.
        listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir ->
            freed += dirSize(dir); dir.listFiles()?.forEach { it.deleteRecursively() }
        }
        // Integer division by 1024, so 1500 bytes reports as 1 KB.
        return freed / 1024
    }

    /** Размер кэша приложения в КБ (для отображения до очистки). */
    fun cacheSizeKb(): Long {
        var total = 0L
        listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { total += dirSize(it) }
        return total / 1024
    }

    private fun dirSize(dir: File): Long = try {
        // Sums regular files only. Any error while walking makes the whole directory count as 0.
        if (dir.exists()) dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } else 0L
    } catch (_: Exception) { 0L }
}
