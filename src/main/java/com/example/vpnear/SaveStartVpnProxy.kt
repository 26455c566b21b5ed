/*
 * Passes the proxy to settingsManager.saveLastProxy and suspends until that call returns.
 */
package com.example.vpnear

import com.example.vpnear.data.ProxyItem
import com.example.vpnear.data.SettingsManager

suspend fun saveStartVpnProxy(
    settingsManager: SettingsManager,
    proxy: ProxyItem
) {
    settingsManager.saveLastProxy(proxy)
}
