package com.example.vpnear

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.semantics.SemanticsProperties
import com.example.vpnear.data.ProxyItem
import com.example.vpnear.data.RetrofitClient
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.ui.ProxyModeItem
import com.example.vpnear.ui.SettingsItemContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startApi() = StubApi.start()
        @AfterClass @JvmStatic fun stopApi() { StubApi.stop() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsManager(app)
    private val sent = mutableListOf<Intent>()
    private val screens = mutableListOf<AppScreen>()

    private fun screen() = AppScreen().also { screens += it }

    // VPN permission granted, and saved apps. The protocol stays at its default, which the screen
    // shows before it has read the store.
    @Before
    fun before() {
        StubApi.use()
        ShadowVpnService.setPrepareResult(null)
        resetSettings { it.saveSplitTunnelApps(setOf("com.example.split")) }
    }

    @After
    fun after() = screens.forEach(AppScreen::close)

    /** Waits until the screen has started the service count times in all, and returns those intents. */
    private fun started(count: Int): List<Intent> {
        waitFor {
            generateSequence { shadowOf(app).nextStartedService }.forEach { sent += it }
            sent.size >= count
        }
        return sent.toList()
    }

    private fun <T> saved(read: suspend SettingsManager.() -> T) = runBlocking { settings.read() }

    private fun connected() = screen().apply {
        waitForText("Германия")
        click("ПОДКЛЮЧИТЬ")
        waitForText("ПОДКЛЮЧЕНО")
    }

    private fun assertConnect(intent: Intent, ip: String, mode: String) {
        assertEquals(MyVpnService.ACTION_CONNECT, intent.action)
        assertEquals(ip, intent.getStringExtra("PROXY_IP"))
        assertEquals(mode, intent.getStringExtra("ROUTING_MODE"))
    }

    @Test
    fun showsACardPerLocationWithTheFirstSelectedAndConnectsToIt() {
        val screen = connected()
        assertTrue(screen.texts().containsAll(listOf("🇩🇪", "🇳🇱", "Нидерланды", "🇺🇸", "Соединенные Штаты", "Автовыбор • Лучший сервер")))

        val intent = started(1).single()
        assertConnect(intent, "127.0.0.11", "socks5")
        assertEquals(1080, intent.getIntExtra("PROXY_PORT", 0))
        assertEquals("user", intent.getStringExtra("PROXY_USER"))
        assertEquals("p@ss:word", intent.getStringExtra("PROXY_PASS"))
        assertEquals("socks5", intent.getStringExtra("PROXY_TYPE"))
        assertEquals(listOf("com.example.split"), intent.getStringArrayListExtra("SPLIT_APPS"))
        assertTrue("Подключено к 🇩🇪" in screen.texts())
        assertEquals("127.0.0.11", saved { lastProxyDetails.first() }?.ip)
    }

    @Test
    fun aFailedLocationsRequestShowsAToast() {
        RetrofitClient.baseUrl = "http://127.0.0.1:1/"
        screen()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("API Error: ") == true }
    }

    @Test
    fun switchingLocationWhileConnectedMovesTheTunnel() {
        connected().click("Нидерланды")
        val (_, disconnect, reconnect) = started(3)
        assertEquals(MyVpnService.ACTION_DISCONNECT, disconnect.action)
        assertConnect(reconnect, "127.0.0.21", "socks5")
    }

    @Test
    fun theButtonWhileConnectedDisconnects() {
        val screen = connected()
        screen.click("ПОДКЛЮЧЕНО")
        screen.waitForText("ПОДКЛЮЧИТЬ")
        assertEquals(MyVpnService.ACTION_DISCONNECT, started(2).last().action)
    }

    @Test
    fun relaunchWithAnActiveVpnRestoresAndAProtocolChangeReconnects() {
        runBlocking { settings.saveLastProxy(ProxyItem("127.0.0.21", 3128, "user", "secret", "http")) }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        screen().waitForText("ПОДКЛЮЧЕНО")

        runBlocking { settings.saveProtocol("http") }
        val (disconnect, reconnect) = started(2)
        assertEquals(MyVpnService.ACTION_DISCONNECT, disconnect.action)
        assertConnect(reconnect, "127.0.0.21", "http")
    }

    @Test
    fun settingsAreSavedAndShownAgain() {
        val screen = screen()
        screen.click(screen.buttons().first())
        screen.waitForText("Настройки")
        screen.type(0, "1.1.1.1")
        screen.type(1, "http")
        screen.switches().forEach(screen::click)
        waitFor {
            saved { listOf(dnsPrimary.first(), preferredProtocol.first(), splitTunneling.first(), killSwitch.first(), alwaysOn.first()) } ==
                listOf("1.1.1.1", "http", true, true, true)
        }

        screen.click(screen.buttons().first())
        screen.waitForText("ПОДКЛЮЧИТЬ")
        screen.click(screen.buttons().first())
        screen.waitForText("1.1.1.1")
        assertTrue("http" in screen.texts())
        waitFor { screen.switches().all { it.config[SemanticsProperties.ToggleableState] == ToggleableState.On } }
    }

    @Test
    fun appSelectionSavesTheCheckedApps() {
        resetSettings()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for (pkg in listOf("com.example.alpha", "com.example.beta")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = pkg.substringAfterLast('.')
                activityInfo = ActivityInfo().apply {
                    packageName = pkg
                    name = "$pkg.Main"
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            })
        }
        val screen = screen()
        screen.click(screen.buttons().first())
        screen.waitForText("Настройки")
        // The list button of the split tunnelling row comes after the back arrow.
        screen.click(screen.buttons()[1])
        screen.waitForText("beta")

        screen.click("alpha")
        waitFor { saved { splitTunnelApps.first() } == setOf("com.example.alpha") }
        // The row is checked once the screen has read the new set back.
        waitFor { screen.switches()[0].config[SemanticsProperties.ToggleableState] == ToggleableState.On }
        screen.click("alpha")
        waitFor { saved { splitTunnelApps.first() }.isEmpty() }

        screen.click(screen.buttons().first())
        screen.waitForText("Настройки")
    }

    @Test
    fun lazyListSettingsCardsSaveWhatIsPicked() {
        val screen = screen()
        screen.view.setContent {
            val scope = rememberCoroutineScope()
            LazyColumn {
                item { ProxyModeItem(scope, settings, settings.preferredProtocol.collectAsState("socks5")) }
                item {
                    Column {
                        SettingsItemContent(
                            scope, settings, {},
                            settings.preferredProtocol.collectAsState("socks5"),
                            settings.splitTunneling.collectAsState(false),
                            settings.killSwitch.collectAsState(false),
                            settings.alwaysOn.collectAsState(false)
                        )
                    }
                }
            }
        }
        screen.waitForText("HTTP")
        screen.click("HTTP")
        waitFor { saved { preferredProtocol.first() } == "http" }
        screen.click("SOCKS5")
        waitFor { saved { preferredProtocol.first() } == "socks5" }

        screen.switches().forEach(screen::click)
        waitFor { saved { listOf(splitTunneling.first(), killSwitch.first(), alwaysOn.first()) } == listOf(true, true, true) }
    }
}
