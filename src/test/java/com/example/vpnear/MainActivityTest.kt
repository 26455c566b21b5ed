package com.example.vpnear

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.vpnear.data.ProxyItem
import com.example.vpnear.data.RetrofitClient
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.ui.ProxyModeItem
import com.example.vpnear.ui.SettingsItemContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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

    // Before the activity starts: the API, VPN permission granted, and the saved protocol and apps.
    @get:Rule(order = 0) val before = object : ExternalResource() {
        override fun before() {
            StubApi.use()
            ShadowVpnService.setPrepareResult(null)
            resetSettings {
                it.saveProtocol("http")
                it.saveSplitTunnelApps(setOf("com.example.split"))
            }
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application
    private val settings get() = SettingsManager(app)
    private val sent = mutableListOf<Intent>()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the screen has started the service count times in all, and returns those intents. */
    private fun started(count: Int): List<Intent> {
        compose.waitUntil(10_000) {
            generateSequence { shadowOf(app).nextStartedService }.forEach { sent += it }
            sent.size >= count
        }
        return sent.toList()
    }

    private fun <T> saved(read: suspend SettingsManager.() -> T) = runBlocking { settings.read() }

    private fun connect() {
        waitForText("Германия")
        compose.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        waitForText("ПОДКЛЮЧЕНО")
    }

    // The gear on the home screen and the back arrow on the others are each screen's first button.
    private fun clickFirstButton() = compose.onAllNodes(hasClickAction()).onFirst().performClick()

    private fun assertConnect(intent: Intent, ip: String, mode: String) {
        assertEquals(MyVpnService.ACTION_CONNECT, intent.action)
        assertEquals(ip, intent.getStringExtra("PROXY_IP"))
        assertEquals(mode, intent.getStringExtra("ROUTING_MODE"))
    }

    @Test
    fun showsACardPerLocationWithTheFirstSelectedAndConnectsToIt() {
        waitForText("Германия")
        for (text in listOf("🇩🇪", "🇳🇱", "Нидерланды", "🇺🇸", "Соединенные Штаты")) compose.onNodeWithText(text).assertExists()
        connect()

        val intent = started(1).single()
        assertConnect(intent, "127.0.0.11", "http")
        assertEquals(1080, intent.getIntExtra("PROXY_PORT", 0))
        assertEquals("user", intent.getStringExtra("PROXY_USER"))
        assertEquals("p@ss:word", intent.getStringExtra("PROXY_PASS"))
        assertEquals("socks5", intent.getStringExtra("PROXY_TYPE"))
        assertEquals(listOf("com.example.split"), intent.getStringArrayListExtra("SPLIT_APPS"))
        compose.onNodeWithText("Подключено к 🇩🇪").assertExists()
        assertEquals("127.0.0.11", saved { lastProxyDetails.first() }?.ip)
    }

    @Test
    fun switchingLocationWhileConnectedMovesTheTunnel() {
        connect()
        compose.onNodeWithText("Нидерланды").performClick()
        val (_, disconnect, reconnect) = started(3)
        assertEquals(MyVpnService.ACTION_DISCONNECT, disconnect.action)
        assertConnect(reconnect, "127.0.0.21", "http")
    }

    @Test
    fun theButtonWhileConnectedDisconnects() {
        connect()
        compose.onNodeWithText("ПОДКЛЮЧЕНО").performClick()
        waitForText("ПОДКЛЮЧИТЬ")
        assertEquals(MyVpnService.ACTION_DISCONNECT, started(2).last().action)
    }

    @Test
    fun relaunchWithAnActiveVpnRestoresAndAProtocolChangeReconnects() {
        runBlocking { settings.saveLastProxy(ProxyItem("127.0.0.21", 3128, "user", "secret", "http")) }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        compose.activityRule.scenario.recreate()
        waitForText("ПОДКЛЮЧЕНО")

        runBlocking { settings.saveProtocol("socks5") }
        compose.waitUntil(10_000) { started(0).any { it.getStringExtra("ROUTING_MODE") == "socks5" } }
        val reconnect = sent.indexOfFirst { it.getStringExtra("ROUTING_MODE") == "socks5" }
        assertEquals(MyVpnService.ACTION_DISCONNECT, sent[reconnect - 1].action)
        assertConnect(sent[reconnect], "127.0.0.21", "socks5")
    }

    @Test
    fun settingsAreSavedAndShownAgain() {
        waitForText("Германия")
        clickFirstButton()
        waitForText("Настройки")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("1.1.1.1")
        fields[1].performTextReplacement("socks5")
        repeat(3) { compose.onAllNodes(isToggleable())[it].performClick() }
        compose.waitUntil(10_000) {
            saved { listOf(dnsPrimary.first(), preferredProtocol.first(), splitTunneling.first(), killSwitch.first(), alwaysOn.first()) } ==
                listOf("1.1.1.1", "socks5", true, true, true)
        }

        clickFirstButton()
        waitForText("ПОДКЛЮЧИТЬ")
        clickFirstButton()
        waitForText("1.1.1.1")
        compose.onNodeWithText("socks5").assertExists()
        repeat(3) { compose.onAllNodes(isToggleable())[it].assertIsOn() }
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
        waitForText("Германия")
        clickFirstButton()
        waitForText("Настройки")
        // The list button of the split tunnelling row comes after the back arrow.
        compose.onAllNodes(hasClickAction() and !isToggleable() and !hasSetTextAction())[1].performClick()
        waitForText("beta")

        compose.onNodeWithText("alpha").performClick()
        compose.waitUntil(10_000) { saved { splitTunnelApps.first() } == setOf("com.example.alpha") }
        compose.onNodeWithText("alpha").performClick()
        compose.waitUntil(10_000) { saved { splitTunnelApps.first() }.isEmpty() }

        clickFirstButton()
        waitForText("Настройки")
    }

    @Test
    fun lazyListSettingsCardsSaveWhatIsPicked() {
        // The card goes where the activity's own content was.
        val root = compose.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeView
        compose.runOnUiThread { root.setContent {
            val scope = rememberCoroutineScope()
            val manager = remember { SettingsManager(app) }
            LazyColumn {
                item { ProxyModeItem(scope, manager, manager.preferredProtocol.collectAsState("socks5")) }
                item {
                    Column {
                        SettingsItemContent(
                            scope, manager, {},
                            manager.preferredProtocol.collectAsState("socks5"),
                            manager.splitTunneling.collectAsState(false),
                            manager.killSwitch.collectAsState(false),
                            manager.alwaysOn.collectAsState(false)
                        )
                    }
                }
            }
        } }
        compose.onNodeWithText("SOCKS5").performClick()
        compose.waitUntil(10_000) { saved { preferredProtocol.first() } == "socks5" }
        compose.onNodeWithText("HTTP").performClick()
        compose.waitUntil(10_000) { saved { preferredProtocol.first() } == "http" }

        repeat(3) { compose.onAllNodes(isToggleable())[it].performClick() }
        compose.waitUntil(10_000) { saved { listOf(splitTunneling.first(), killSwitch.first(), alwaysOn.first()) } == listOf(true, true, true) }
        assertTrue(saved { alwaysOn.first() })
    }
}
