package com.example.vpnear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.vpnear.data.ProxyItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val proxy = ProxyItem("127.0.0.11", 1080, "user", "pass", "socks5")

    /** Sends the broadcast, waits until every receiver has finished, and returns the started service. */
    private fun boot(action: String): Intent? {
        var finished = false
        val last = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { finished = true }
        }
        app.sendOrderedBroadcast(Intent(action), null, last, null, 0, null, null)
        waitFor { finished }
        return shadowOf(app).nextStartedService
    }

    @Test
    fun alwaysOnStartsTheVpnWithTheSavedSettings() {
        resetSettings {
            it.saveAlwaysOn(true)
            it.saveLastProxy(proxy)
            it.saveProtocol("http")
            it.saveSplitTunnelApps(setOf("com.example.split"))
        }
        val intent = boot("android.intent.action.QUICKBOOT_POWERON")!!
        assertEquals(MyVpnService::class.java.name, intent.component!!.className)
        assertEquals(MyVpnService.ACTION_CONNECT, intent.action)
        assertEquals("127.0.0.11", intent.getStringExtra("PROXY_IP"))
        assertEquals(1080, intent.getIntExtra("PROXY_PORT", 0))
        assertEquals("http", intent.getStringExtra("ROUTING_MODE"))
        assertEquals(listOf("com.example.split"), intent.getStringArrayListExtra("SPLIT_APPS"))
    }

    @Test
    fun nothingStartsWithoutAlwaysOnOrASavedProxy() {
        resetSettings { it.saveLastProxy(proxy) }
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED))
        resetSettings { it.saveAlwaysOn(true) }
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED))
    }
}
