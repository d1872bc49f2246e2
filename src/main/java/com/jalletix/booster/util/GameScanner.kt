/*
 * Lists apps that have a launcher activity, except this app itself, and starts apps by package
 * name. scan keeps one GameApp per package and flags those whose category is CATEGORY_GAME. It
 * then sorts games first and each group by lowercased label.
 */
package com.jalletix.booster.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.jalletix.booster.data.GameApp

object GameScanner {

    /** Все приложения с иконкой в лаунчере; игры (CATEGORY_GAME) сортированы вверх. */
    fun scan(context: Context): List<GameApp> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val list = pm.queryIntentActivities(intent, 0)

        // A package with several launcher activities ends up as one entry, and the last one seen
        // overwrites the rest.
        val result = LinkedHashMap<String, GameApp>()
        for (info in list) {
            val ai = info.activityInfo?.applicationInfo ?: continue
            if (ai.packageName == context.packageName) continue               // себя не показываем
            val isGame = ai.category == ApplicationInfo.CATEGORY_GAME
            // If the label lookup throws, the package name is used as the label.
            val label = try { pm.getApplicationLabel(ai).toString() } catch (_: Throwable) { ai.packageName }
            result[ai.packageName] = GameApp(ai.packageName, label, isGame)
        }

        // игры — сверху, дальше по алфавиту
        return result.values.sortedWith(compareByDescending<GameApp> { it.isGame }.thenBy { it.label.lowercase() })
    }

    fun isInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getApplicationInfo(packageName, 0); true
    } catch (_: PackageManager.NameNotFoundException) { false }

    /** Запустить приложение по packageName. Возвращает false если не запущено/не установлено. */
    fun launch(context: Context, packageName: String): Boolean {
        // Returns false before trying to start anything when there is no launch intent, for
        // example when the package is not installed or has no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try { context.startActivity(intent); true } catch (_: Throwable) { false }
    }
}
