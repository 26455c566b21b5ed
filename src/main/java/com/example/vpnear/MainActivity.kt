/*
 * Hosts the Compose UI of the VPN client: AppNavigation holds the connection state, switches
 * between Home, Settings and AppSelection, and drives MyVpnService with start-service intents that
 * carry a connect or disconnect action. HomeScreen loads locations from the API and hands taps to
 * connectToLocation, which runs connectToLocationLogic in a coroutine. The service is then started
 * either directly or from the VPN-consent launcher's callback, both times through performVpnStart.
 * Two effects re-apply a changed protocol and restore the connected view after a restart.
 */
package com.example.vpnear

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.vpnear.data.LocationItem
import com.example.vpnear.data.ProxyItem
import com.example.vpnear.data.RetrofitClient
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.ui.AppSelectionScreen
import com.example.vpnear.ui.SettingsScreen
import com.example.vpnear.ui.theme.Blue500
import com.example.vpnear.ui.theme.Cyan500
import com.example.vpnear.ui.theme.Green500
import com.example.vpnear.ui.theme.Navy800
import com.example.vpnear.ui.theme.Navy900
import com.example.vpnear.ui.theme.Purple500
import com.example.vpnear.ui.theme.TextMuted
import com.example.vpnear.ui.theme.TextWhite
import com.example.vpnear.ui.theme.VnearTheme
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The only activity; every screen change happens in Compose state.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole Compose tree sits inside VnearTheme, so AppNavigation renders with its theme.
        setContent {
            VnearTheme {
                AppNavigation()
            }
        }
    }
}

@Composable
fun AppNavigation() {
    // Held with remember only, so recreating the activity starts again at Home.
    var currentScreen by remember { mutableStateOf(Screen.Home) }
    // Written by connectToLocationLogic, performVpnStart, the restore effect and disconnectVPN;
    // HomeScreen receives only its current value.
    val isConnected = remember { mutableStateOf(false) }
    // Passed to connectToLocationLogic as its isLoading argument and shown through HomeScreen's
    // isConnecting.
    val isConnectingGlobal = remember { mutableStateOf(false) }
    
    // Данные текущего прокси
    val currentProxy = remember { mutableStateOf<ProxyItem?>(null) }
    
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that the same SettingsManager serves every recomposition.
    val settings = remember { SettingsManager(context) }

    // Подписываемся на настройки
    val savedProtocol by settings.preferredProtocol.collectAsState(initial = "socks5")
    // Until the flows emit, the protocol reads as socks5 and the app set as empty, so a start in
    // that window uses these defaults.
    val splitApps by settings.splitTunnelApps.collectAsState(initial = emptySet())

    // Функция запуска, использующая актуальные настройки
    val performVpnStart: (ProxyItem) -> Unit = { proxy ->
        startVpnService(
            context = context, 
            proxy = proxy, 
            forcedProtocol = savedProtocol, // Подставляем актуальный протокол
            splitApps = ArrayList(splitApps) // Подставляем актуальный список приложений
        )
        scope.launch {
            // Сохраняем данные последнего прокси
            settings.saveLastProxy(proxy)
        }
        isConnected.value = true
    }

    // Авто-переподключение при смене протокола
    LaunchedEffect(savedProtocol) {
        // The effect runs on first composition and again whenever savedProtocol changes. A restart
        // happens only while connected to a known proxy, and the performVpnStart captured by that
        // composition already carries the new protocol.
        if (isConnected.value && currentProxy.value != null) {
            val stopIntent = Intent(context, MyVpnService::class.java).apply { action = "com.example.vpnear.ACTION_DISCONNECT" }
            context.startService(stopIntent)
            // The same one-second pause as in connectToLocationLogic, between the disconnect
            // intent and the new connect.
            delay(1000)
            performVpnStart(currentProxy.value!!)
        }
    }

    // Автовосстановление при перезапуске
    LaunchedEffect(Unit) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
        // Only the transport type of the active network is checked, so any VPN on the device
        // passes this test.
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
            // VPN активен, пробуем восстановить UI
            val lastProxy = settings.lastProxyDetails.first()
            // Only the UI state is restored here; no connect intent is sent to the service.
            if (lastProxy != null) {
                isConnected.value = true
                currentProxy.value = lastProxy
            }
        }
    }

    // Разрешение VPN
    val vpnLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The launcher result carries no proxy, so the one connectToLocationLogic stored
                // before the permission dialog is used.
                if (currentProxy.value != null) performVpnStart(currentProxy.value!!)
            }
        }
    )

    // Логика подключения
    val connectToLocation: (LocationItem, (Boolean) -> Unit) -> Unit = { targetLoc, onResult ->
        if (!isConnectingGlobal.value) {
            // Blocks a second connect while one is running. connectToLocationLogic clears the flag
            // on success, failure or exception.
            isConnectingGlobal.value = true
            // Runs in the composition's scope, so it is cancelled when AppNavigation leaves the
            // composition.
            scope.launch {
                // performVpnStart is passed as startVpnAction, so a start without the consent
                // dialog takes the same path as the launcher callback.
                connectToLocationLogic(
                    context, targetLoc, scope, vpnLauncher, performVpnStart, onResult,
                    isConnected, currentProxy, settings, isConnectingGlobal
                )
            }
        }
    }

    // Логика отключения
    val disconnectVPN = remember(context) {
        {
            val disconnectIntent = Intent(context, MyVpnService::class.java).apply {
                action = "com.example.vpnear.ACTION_DISCONNECT"
            }
            context.startService(disconnectIntent)
            // The UI switches to disconnected as soon as the intent is sent, without waiting for
            // the service. Clearing the proxy also keeps the protocol effect from restarting a
            // connection.
            isConnected.value = false
            currentProxy.value = null
        }
    }

    // --- UI КОРНЕВОЙ ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Navy900),
        contentAlignment = Alignment.TopStart
    ) {
        // Фоновые шары
        Box(Modifier.offset((-100).dp, (-100).dp).size(300.dp).background(Blue500.copy(alpha = 0.2f), CircleShape).blur(80.dp))
        Box(Modifier.align(Alignment.BottomEnd).offset(100.dp, 100.dp).size(300.dp).background(Purple500.copy(alpha = 0.2f), CircleShape).blur(80.dp))

        // Each screen is composed only while it is selected, so HomeScreen's remembered locations
        // are dropped and fetched again on return from Settings.
        when (currentScreen) {
            Screen.Home -> HomeScreen(
                isConnected = isConnected.value,
                isConnecting = isConnectingGlobal.value,
                onSettingsClick = { currentScreen = Screen.Settings },
                onConnect = connectToLocation,
                onDisconnect = disconnectVPN
            )
            // The first callback returns to Home; the second opens the app-selection screen.
            Screen.Settings -> SettingsScreen(
                { currentScreen = Screen.Home },
                { currentScreen = Screen.AppSelection }
            )
            // Going back from app selection leads to Settings, not Home.
            Screen.AppSelection -> AppSelectionScreen { currentScreen = Screen.Settings }
        }
    }
}

// Вспомогательная функция для старта сервиса
fun startVpnService(context: Context, proxy: ProxyItem?, forcedProtocol: String = "socks5", splitApps: ArrayList<String> = ArrayList()) {
    // With a null proxy, the intent carries only the connect action and no extras.
    val vpnIntent = Intent(context, MyVpnService::class.java).apply {
        action = "com.example.vpnear.ACTION_CONNECT"
        if (proxy != null) {
            putExtra("PROXY_IP", proxy.ip)
            putExtra("PROXY_PORT", proxy.port)
            putExtra("PROXY_USER", proxy.username)
            putExtra("PROXY_PASS", proxy.password)
            putExtra("PROXY_TYPE", proxy.type)
            // Передаем уже определенный снаружи протокол маршрутизации
            putExtra("ROUTING_MODE", forcedProtocol)
            // putStringArrayListExtra takes an ArrayList, which is why callers copy the settings
            // set into one.
            putStringArrayListExtra("SPLIT_APPS", splitApps)
        }
    }
    context.startService(vpnIntent)
}

/**
 * Shows the connect button, the status line and the location list. Connection state comes from the
 * caller, while the locations, the selection and the loading flag are local and are reloaded each
 * time this screen enters composition.
 */
@Composable
fun HomeScreen(
    isConnected: Boolean,
    isConnecting: Boolean,
    onSettingsClick: () -> Unit,
    onConnect: (LocationItem, (Boolean) -> Unit) -> Unit, // Функция для подключения к выбранной
    onDisconnect: () -> Unit
) {
    val context = LocalContext.current
    var locations by remember { mutableStateOf<List<LocationItem>>(emptyList()) }
    var selectedLocation by remember { mutableStateOf<LocationItem?>(null) }
    var isPremiumUser by remember { mutableStateOf(false) }
    var isLocalLoading by remember { mutableStateOf(false) }

    // Fetches the locations once per entry into the composition; on an unsuccessful response
    // nothing is shown and the list stays empty.
    LaunchedEffect(Unit) {
        isLocalLoading = true
        try {
            val response = RetrofitClient.api.getLocations()
            if (response.success) {
                locations = response.locations
                isPremiumUser = response.isPremium
                // The first location is preselected, so the big button can connect without a
                // manual choice.
                if (locations.isNotEmpty()) selectedLocation = locations[0]
            }
        } catch (e: Exception) { 
             Toast.makeText(context, "API Error: ${e.message}", Toast.LENGTH_SHORT).show() 
        } finally { 
            isLocalLoading = false 
        }
    }

    // Either a connect in progress or the initial list load blocks the big button.
    val isBusy = isConnecting || isLocalLoading

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Lock, null, modifier = Modifier.size(28.dp), tint = Cyan500)
                Spacer(Modifier.width(8.dp))
                Text("RussVPN", color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onSettingsClick, modifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape).size(40.dp)) {
                    Icon(Icons.Default.Settings, null, tint = TextWhite)
                }
            }
        }

        Spacer(Modifier.height(32.dp))

        // БОЛЬШАЯ КНОПКА
        Box(
            modifier = Modifier
                .size(240.dp)
                .clickable { 
                    if (isBusy) return@clickable
                    if (!isConnected) {
                        // --- ЛОГИКА ПОДКЛЮЧЕНИЯ К ВЫБРАННОЙ ЛОКАЦИИ ---
                        if (selectedLocation != null) {
                            // selectedLocation is a delegated var, so Kotlin cannot smart-cast it
                            // after the null check and !! is needed; the result callback is
                            // ignored.
                            onConnect(selectedLocation!!) { }
                        } else {
                            Toast.makeText(context, "Сначала выберите локацию", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        onDisconnect() 
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // When connected, a blurred 240dp halo and a 200dp green disc sit behind the inner
            // button; otherwise there is a single bordered navy disc.
            if (isConnected) {
                Box(Modifier.size(240.dp).background(Green500.copy(alpha = 0.2f), CircleShape).blur(20.dp))
                Box(Modifier.size(200.dp).background(Green500.copy(alpha = 0.4f), CircleShape))
            } else {
                Box(Modifier.size(200.dp).background(Navy800, CircleShape).border(1.dp, Color.White.copy(alpha = 0.1f), CircleShape))
            }

            Box(
                modifier = Modifier
                    .size(160.dp)
                    .clip(CircleShape)
                    .background(
                        brush = Brush.verticalGradient(
                            colors = if (isConnected) listOf(Green500, Color(0xFF059669)) 
                                     else listOf(Navy800, Color(0xFF0F172A))
                        )
                    )
                    .border(1.dp, if (isConnected) Green500 else Color.White.copy(alpha=0.1f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Lock, null, modifier = Modifier.size(48.dp), tint = if(isConnected) TextWhite else Cyan500)
                    Spacer(Modifier.height(8.dp))
                    Text(if (isConnected) "ПОДКЛЮЧЕНО" else "ПОДКЛЮЧИТЬ", color = TextWhite, fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        
        // --- ПОКАЗ ТЕКУЩЕЙ ЛОКАЦИИ ---
        val statusText = if (isConnected) {
            // The flag comes from the selected card, not from the proxy in use; with no selection,
            // such as before locations load after a restored connection, it reads VPN.
            val flag = selectedLocation?.let { getFlagEmoji(it.code) } ?: "VPN"
            "Подключено к $flag"
        } else {
            "Выберите локацию"
        }
        
        Text(statusText, color = if (isConnected) Green500 else TextMuted, fontSize = 14.sp)
        
        Spacer(Modifier.height(32.dp))

        // СПИСОК СТРАН
        if (isBusy && !isConnected) {
            CircularProgressIndicator(color = Blue500)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(locations) { loc ->
                    LocationCard(loc, isSelected = (loc == selectedLocation)) {
                        // Unlike ItemContent, this handler reconnects even when the tapped card is
                        // already selected.
                        selectedLocation = loc
                        // При активном подключении переключаемся на выбранную локацию
                        if (isConnected) onConnect(loc) { }
                    }
                }
            }
        }
    }
}

@Composable
fun LocationCard(loc: LocationItem, isSelected: Boolean, onClick: () -> Unit) {
    // A selected card gets a blue border, a more opaque background and a star icon.
    val borderColor = if (isSelected) Blue500 else Color.Transparent
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, borderColor, RoundedCornerShape(16.dp)).clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Navy800.copy(alpha = if (isSelected) 0.8f else 0.4f))
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(getFlagEmoji(loc.code), fontSize = 32.sp)
            Spacer(Modifier.width(16.dp))
            Column {
                Text(getCountryName(loc.code), color = TextWhite, fontWeight = FontWeight.SemiBold)
                Text("Автовыбор • Лучший сервер", color = TextMuted, fontSize = 12.sp)
            }
            Spacer(Modifier.weight(1f))
            if (isSelected) Icon(Icons.Default.Star, null, tint = Blue500)
        }
    }
}

fun getFlagEmoji(countryCode: String): String {
    try {
        // Regional indicator letters start at U+1F1E6 for A, so each uppercase ASCII letter is
        // shifted by its offset from 'A'. For US, U (0x55) gives 0x1F1FA and S (0x53) gives
        // 0x1F1F8, which render together as a flag. Input shorter than two characters throws and
        // yields the globe.
        val firstLetter = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    } catch (e: Exception) { return "🌐" }
}

fun getCountryName(code: String): String { 
    // Names the country in Russian, using the code as the region of a locale with an empty
    // language.
    return Locale("", code).getDisplayCountry(Locale("ru")) 
}

/**
 * Wraps content in a rounded, translucent navy box with a faint white border.
 */
@Composable
fun GlassCard(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Navy800.copy(alpha = 0.6f))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.TopStart
    ) { content() }
}
