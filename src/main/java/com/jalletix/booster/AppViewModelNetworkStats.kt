/*
 * Returns a DeviceStats snapshot from statsReader, the same call that readStats makes.
 */
package com.jalletix.booster

import com.jalletix.booster.data.DeviceStats

internal suspend fun AppViewModel.readNetworkStats(): DeviceStats = statsReader.snapshot()
