/*
 * Passes "http" to SettingsManager.saveProtocol and must run inside a coroutine.
 */
package com.example.vpnear.ui

import com.example.vpnear.data.SettingsManager

internal suspend fun saveHttpProtocol(settingsManager: SettingsManager) {
    settingsManager.saveProtocol("http")
}
