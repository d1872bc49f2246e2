/*
 * Returns a DeviceStats snapshot from statsReader, the same call that readNetworkStats makes.
 */
package com.jalletix.booster

import com.jalletix.booster.data.DeviceStats

internal suspend fun AppViewModel.readStats(): DeviceStats = statsReader.snapshot()
