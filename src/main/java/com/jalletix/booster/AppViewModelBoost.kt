/*
 * Delegates a boost to booster with the current selectedGame and dndEnabled values.
 */
package com.jalletix.booster

import com.jalletix.booster.data.BoostResult

internal suspend fun AppViewModel.runBoost(): BoostResult =
    booster.boost(selectedGame, dndEnabled)
