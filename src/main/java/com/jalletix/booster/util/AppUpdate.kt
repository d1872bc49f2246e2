/*
 * Decides whether the config names a newer version than the installed one, and opens a download
 * page for it. isUpdateAvailable gets the installed versionName from currentVersion and ranks the
 * config version against it with compareVersions.
 */
package com.jalletix.booster.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.jalletix.booster.data.AppConfig

object AppUpdate {
    fun currentVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
    } catch (_: Exception) { "1.0.0" }

    /** true если версия в конфиге новее установленной. */
    fun isUpdateAvailable(context: Context, config: AppConfig): Boolean =
        compareVersions(config.androidVersion, currentVersion(context)) > 0

    /** Открывает страницу загрузки. */
    fun openDownload(context: Context, config: AppConfig) {
        val url = config.androidDownloadUrl.ifBlank { "${config.websiteUrl}/download" }
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split('.').mapNotNull { it.toIntOrNull() }
        val pb = b.split('.').mapNotNull { it.toIntOrNull() }
        val n = maxOf(pa.size, pb.size)
        // Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" against "1.9" compares 10
        // with 9 and is newer; parts that are not numbers are dropped by mapNotNull, so later
        // parts move left.
        for (i in 0 until n) { val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }; if (x != y) return x.compareTo(y) }
        return 0
    }
}
