/*
 * Delegates cache clearing to booster and returns the Long it reports as freed.
 */
package com.jalletix.booster

internal suspend fun AppViewModel.clearCacheFreed(): Long = booster.clearOwnCache()
