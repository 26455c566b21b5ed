/*
 * Switches the VPN to the proxy that the backend returns for a chosen location, first sending a
 * disconnect to MyVpnService if a connection is up. The proxy is stored in currentConnectionProxy
 * before the permission check, because when VpnService.prepare asks for consent, the launcher's
 * result callback reads the proxy from that shared state. The outcome reaches the caller through
 * the MutableState holders, a Toast and onResult.
 */
package com.example.vpnear

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.example.vpnear.data.LocationItem
import com.example.vpnear.data.ProxyItem
import com.example.vpnear.data.RetrofitClient
import com.example.vpnear.data.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun connectToLocationLogic(
    context: Context,
    targetLoc: LocationItem,
    scope: CoroutineScope,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    startVpnAction: (ProxyItem) -> Unit,
    onResult: (Boolean) -> Unit,
    // States
    isConnected: MutableState<Boolean>,
    currentConnectionProxy: MutableState<ProxyItem?>,
    settingsManager: SettingsManager,
    // UI feedback
    isLoading: MutableState<Boolean>
) {
    try {
        if (isConnected.value) {
             val intent = Intent(context, MyVpnService::class.java).apply {
                 action = "com.example.vpnear.ACTION_DISCONNECT"
             }
             context.startService(intent)
             // Gives the service a second after the disconnect intent before the new proxy is
             // fetched and started.
             delay(1000)
        }
        
        val response = RetrofitClient.api.getConnection(targetLoc.code)
        if (response.success && response.proxy != null) {
            currentConnectionProxy.value = response.proxy
            scope.launch { settingsManager.saveLastProxy(response.proxy) }
            
            // prepare returns an Intent when the user has not yet granted VPN consent, and null
            // when consent is already granted.
            val prepareIntent = VpnService.prepare(context)
            if (prepareIntent != null) {
                // Launch permission request
                vpnLauncher.launch(prepareIntent)
            } else {
                // Already have permission, start service immediately
                startVpnAction(currentConnectionProxy.value!!) 
            }
            
            // Mark as connected immediately.
            isConnected.value = true 
            // true here only means the API returned a proxy; when the consent dialog is shown, the
            // tunnel starts later, from the launcher callback.
            onResult(true)
        } else {
            Toast.makeText(context, "Failed: ${response.error}", Toast.LENGTH_SHORT).show()
            isConnected.value = false
            onResult(false)
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        e.printStackTrace()
        isConnected.value = false
        onResult(false)
    } finally {
        isLoading.value = false
    }
}
