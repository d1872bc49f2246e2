/*
 * Scans for installed games through GameScanner, passing the view model's Application object.
 */
package com.jalletix.booster

import com.jalletix.booster.data.GameApp
import com.jalletix.booster.util.GameScanner

internal suspend fun AppViewModel.scanInstalledGames(): List<GameApp> =
    GameScanner.scan(getApplication())
