/*
 * Picks three (setting, advice) pairs for a game by looking for substrings of its package name and
 * label. Anything that matches no branch gets a generic set.
 */
package com.jalletix.booster.util

/**
 * Рекомендуемые настройки графики ВНУТРИ игры чтобы выжать макс FPS.
 */
object GraphicsSuggestions {

    /** Возвращает список (параметр, рекомендация) для игры; для неизвестных — общий вариант. */
    fun forGame(packageName: String, label: String): List<Pair<String, String>> {
        // The package name and label are joined with a space and lowercased, so a match can come
        // from either one; a label "PUBG X" gives a key containing "pubg".
        val key = "$packageName $label".lowercase()
        // Branches are tried in order and the first match wins, so a key with both "pubg" and
        // "mobile" gets the pubg list. "mobile" and "cod" match anywhere as plain substrings, so a
        // package like "com.example.code" contains "cod" and takes that branch.
        return when {
            "freefire" in key || "free fire" in key -> listOf(
                "FPS" to "Cao / Extreme",
                "Đồ hoạ" to "Smooth hoặc Standard",
                "Khác" to "Tắt shadow, bật High FPS mode trong cài đặt game"
            )
            "pubg" in key || "bgmi" in key -> listOf(
                "FPS" to "Extreme",
                "Đồ hoạ" to "Smooth",
                "Khác" to "Style Classic, tắt anti-aliasing, bật GPU optimization"
            )
            "lienquan" in key || "liên quân" in key || "mobile" in key -> listOf(
                "FPS" to "Cao",
                "Đồ hoạ" to "Trung bình",
                "Khác" to "Tắt hiệu ứng, bật chế độ tiết kiệm pin của game"
            )
            "genshin" in key || "原神" in key -> listOf(
                "FPS" to "60",
                "Đồ hoạ" to "Low / Medium",
                "Khác" to "Tắt motion blur, giảm shadow, render scale 0.8"
            )
            "cod" in key || "call of duty" in key -> listOf(
                "FPS" to "Max",
                "Đồ hoạ" to "Low",
                "Khác" to "Tắt depth of field, anti-aliasing, bật GPU skinning"
            )
            else -> listOf(
                "FPS" to "Cao nhất game cho phép",
                "Đồ hoạ" to "Cân bằng / Smooth",
                "Khác" to "Tắt hiệu ứng nền, giảm độ phân giải render nếu máy yếu"
            )
        }
    }
}
