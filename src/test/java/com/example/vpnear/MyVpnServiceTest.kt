package com.example.vpnear

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import com.example.vpnear.data.HeartbeatRequest
import com.example.vpnear.data.RetrofitClient
import engine.Engine
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class MyVpnServiceTest {
    companion object {
        @BeforeClass @JvmStatic fun startApi() = StubApi.start()
        @AfterClass @JvmStatic fun stopApi() { StubApi.stop() }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        StubApi.use()
        resetSettings()
        ShadowVpnBuilder.calls.clear()
        ShadowVpnBuilder.refuse = false
        Engine.running = false
        Engine.key = null
        for (pkg in listOf("org.mozilla.firefox", "com.example.split")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
    }

    private fun connect(ip: String? = "127.0.0.11", port: Int = 1080, user: String = "us:er", pass: String = "p@ss", mode: String = "socks5") =
        Intent(app, MyVpnService::class.java).setAction(MyVpnService.ACTION_CONNECT)
            .putExtra("PROXY_IP", ip).putExtra("PROXY_PORT", port).putExtra("PROXY_USER", user).putExtra("PROXY_PASS", pass)
            .putExtra("PROXY_TYPE", "socks5").putExtra("ROUTING_MODE", mode)
            .putStringArrayListExtra("SPLIT_APPS", arrayListOf("com.example.split"))

    private fun start(intent: Intent): MyVpnService =
        Robolectric.buildService(MyVpnService::class.java, intent).create().startCommand(0, 1).get()

    private fun activeUsers(clientId: String) =
        runBlocking { RetrofitClient.api.heartbeat(HeartbeatRequest(clientId, "127.0.0.12")).activeUsers }

    @Test
    fun connectBuildsTheTunStartsTheEngineAndSendsHeartbeats() {
        resetSettings { it.saveDns("1.1.1.1") }
        // The only test on this server ip, so the stub API hears no other session there.
        val service = start(connect(ip = "127.0.0.12"))
        waitFor { Engine.running }

        assertEquals(
            listOf("address 10.253.0.1/24", "dns 1.1.1.1", "route 0.0.0.0/0", "disallow com.example.vpnear", "disallow com.example.split"),
            ShadowVpnBuilder.calls
        )
        val key = Engine.key
        assertEquals("socks5://us%3Aer:p%40ss@127.0.0.12:1080", key.proxy)
        assertEquals("fd://${ShadowVpnBuilder.tun!!.fd}", key.device)
        assertEquals(listOf(0L, 1500L, "info"), listOf(key.mark, key.mtu, key.logLevel))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("VPNear Connected", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Routing via 127.0.0.12:1080", notification.extras.getString(Notification.EXTRA_TEXT))

        // The server counts the service's session once another client is heard on the same server.
        waitFor { activeUsers("probe") == 2 }
        assertEquals(2, activeUsers(service.sessionId))

        // A second connect while one runs is ignored.
        assertEquals(Service.START_STICKY, service.onStartCommand(connect(ip = "127.0.0.13"), 0, 2))
        assertSame(key, Engine.key)
    }

    @Test
    fun httpModeTunnelsOnlyTheInstalledBrowsersWithoutAuth() {
        start(connect(user = "", pass = "", mode = "http"))
        waitFor { Engine.running }
        assertEquals(listOf("address 10.253.0.1/24", "dns 8.8.8.8", "route 0.0.0.0/0", "allow org.mozilla.firefox"), ShadowVpnBuilder.calls)
        assertEquals("socks5://127.0.0.11:1080", Engine.key.proxy)
    }

    @Test
    fun missingIpOrZeroPortStartsNothing() {
        val service = start(connect(ip = null))
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(connect(port = 0), 0, 2))
        assertTrue(ShadowVpnBuilder.calls.isEmpty())
        assertFalse(Engine.running)
    }

    @Test
    fun aRefusedTunOrAFailedStartShowsAnErrorAndLetsANewStartThrough() {
        ShadowVpnBuilder.refuse = true
        val service = start(connect())
        waitFor { ShadowToast.getTextOfLatestToast() == "Error: Failed to establish VPN Interface" }
        assertFalse(Engine.running)

        // A saved DNS that isn't an address fails the start.
        ShadowVpnBuilder.refuse = false
        resetSettings { it.saveDns("dns.google") }
        service.onStartCommand(connect(), 0, 2)
        waitFor { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Critical Error: ") }

        resetSettings()
        service.onStartCommand(connect(), 0, 3)
        waitFor { Engine.running }
    }

    @Test
    fun disconnectStopsTheEngineAndTheHeartbeat() {
        val service = start(connect())
        waitFor { Engine.running }
        // stopVpn() ends the process with System.exit; this keeps the test's JVM alive.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            val disconnect = Intent(app, MyVpnService::class.java).setAction(MyVpnService.ACTION_DISCONNECT)
            assertThrows(SecurityException::class.java) { service.onStartCommand(disconnect, 0, 2) }
        } finally {
            System.setSecurityManager(null)
        }
        assertFalse(Engine.running)
        val heartbeat = MyVpnService::class.java.getDeclaredField("heartbeatJob").apply { isAccessible = true }
        assertTrue((heartbeat.get(service) as Job).isCancelled)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
