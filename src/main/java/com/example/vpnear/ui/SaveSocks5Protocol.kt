/*
 * Passes "socks5" to SettingsManager.saveProtocol and must run inside a coroutine.
 */
package com.example.vpnear.ui

import com.example.vpnear.data.SettingsManager

internal suspend fun saveSocks5Protocol(settingsManager: SettingsManager) {
    settingsManager.saveProtocol("socks5")
}
