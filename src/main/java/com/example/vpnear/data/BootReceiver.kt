/*
 * Restarts the VPN service after the device boots, but only when the always-on setting is enabled.
 * onReceive keeps the broadcast alive with goAsync and reads the stored settings on an IO
 * coroutine: the last proxy, the preferred protocol and the split-tunnel app list. startVpnService
 * then packs these values into a connect intent.
 */
package com.example.vpnear.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.vpnear.MyVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED || 
            intent.action == "android.intent.action.QUICKBOOT_POWERON") { // Some vendors use this
            
            // goAsync lets the work outlive onReceive, so finish in the finally block must run on
            // every path or the broadcast stays pending.
            val pendingResult = goAsync()
            val settings = SettingsManager(context)
            
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // first() takes the current stored value and stops collecting, so each read
                    // completes once.
                    val alwaysOn = settings.alwaysOn.first()
                    if (alwaysOn) {
                        val proxyDetails = settings.lastProxyDetails.first()
                        val protocol = settings.preferredProtocol.first()
                        val splitApps = settings.splitTunnelApps.first()
                        
                        // If no proxy was saved earlier, there is nothing to reconnect to and the
                        // boot broadcast does nothing.
                        if (proxyDetails != null) {
                            startVpnService(context, proxyDetails, protocol, ArrayList(splitApps))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    pendingResult.finish()
                }
            }
        }
    }

    private fun startVpnService(context: Context, proxy: ProxyItem, routingMode: String, splitApps: ArrayList<String>) {
        val intent = Intent(context, MyVpnService::class.java).apply {
            action = "com.example.vpnear.ACTION_CONNECT"
            putExtra("PROXY_IP", proxy.ip)
            putExtra("PROXY_PORT", proxy.port)
            putExtra("PROXY_USER", proxy.username)
            putExtra("PROXY_PASS", proxy.password)
            putExtra("PROXY_TYPE", proxy.type)
            putExtra("ROUTING_MODE", routingMode)
            putStringArrayListExtra("SPLIT_APPS", splitApps)
        }
        
        // From Android O onward, a service started from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
