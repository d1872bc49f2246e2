/*
 * Builds a device identifier from ANDROID_ID, four Build fields and the package name. These are
 * joined with "|" and hashed with SHA-256, and the result is "HWID-" plus the first 24 uppercase
 * hex characters, which is 12 bytes.
 */
package com.jalletix.booster.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Стабильный хэш железа. Строим из ANDROID_ID + производитель/модель/устройство/бренд + пакет,
 * хэшируем SHA-256, оставляем первые 24 hex-символа (как "HWID-...").
 */
object Hwid {
    fun get(context: Context): String {
        // If reading ANDROID_ID throws, an empty string takes its place, and then only the Build
        // fields and package name vary the hash.
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Throwable) { "" }
        val raw = listOf(
            androidId,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE,
            Build.BRAND,
            context.packageName
        ).joinToString("|")

        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        val hex = digest.joinToString("") { "%02X".format(it) }
        return "HWID-" + hex.take(24)
    }
}
