/*
 * Suspends while the settings manager stores the split-tunneling flag, passing the value through
 * unchanged.
 */
package com.example.vpnear.ui

import com.example.vpnear.data.SettingsManager

internal suspend fun saveSplitTunneling(manager: SettingsManager, value: Boolean) {
    manager.saveSplitTunneling(value)
}
