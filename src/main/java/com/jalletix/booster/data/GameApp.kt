/*
 * Immutable record of an app's package name, label and game flag.
 */
package com.jalletix.booster.data

data class GameApp(
    val packageName: String,
    val label: String,
    val isGame: Boolean
)
