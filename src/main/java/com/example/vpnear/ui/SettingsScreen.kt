/*
 * Builds the settings screen as a header above a scrolling list of translucent cards, with every
 * control reading a setting from a SettingsManager flow and writing changes back through its save
 * calls, each launched in the screen's coroutine scope. Each flow is collected with a default that
 * is shown until the store emits its first value. The switches have no local state, so a tapped
 * switch moves only when the saved value flows back. FeatureSwitch and GlassCard supply the card
 * styling.
 */
package com.example.vpnear.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.ui.theme.Navy800
import com.example.vpnear.ui.theme.Navy900
import com.example.vpnear.ui.theme.TextWhite
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onBack: () -> Unit, onSelectApps: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one manager for the screen's lifetime; without it each recomposition would
    // build a new manager and collect from new flows.
    val manager = remember { SettingsManager(context) }

    // Kept as a State holder instead of being unwrapped with by, so the card content receives the
    // holder and reads the current DNS value itself.
    val dnsPrimary = manager.dnsPrimary.collectAsState(initial = "8.8.8.8")
    val splitTunneling by manager.splitTunneling.collectAsState(initial = false)
    val alwaysOn by manager.alwaysOn.collectAsState(initial = false)
    val killSwitch by manager.killSwitch.collectAsState(initial = false)
    val preferredProtocol by manager.preferredProtocol.collectAsState(initial = "socks5")
    // What is typed is shown at once; edits must not wait for the stored value to come back.
    var typedProtocol by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Navy900)
            .systemBarsPadding()
            .padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 100.dp)
    ) {
        ScreenHeader("Настройки", onBack)

        LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                // This call and the one below take different arguments, so they resolve to
                // different overloads of SettingsGlassCardContent.
                GlassCard { SettingsGlassCardContent(scope, manager, dnsPrimary) }
            }
            item {
                GlassCard {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("Протокол", color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(12.dp))
                        // The field shows typedProtocol once the user has typed and the stored
                        // value before that. Every keystroke launches its own save, so typing
                        // "tcp" starts three saves, for "t", "tc" and "tcp". Nothing here resets
                        // typedProtocol to null, so after the first edit later store emissions no
                        // longer change the field.
                        OutlinedTextField(
                            value = typedProtocol ?: preferredProtocol,
                            onValueChange = { value -> typedProtocol = value; scope.launch { manager.saveProtocol(value) } },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // rememberUpdatedState wraps the stored protocol and split-tunneling values in
                    // State holders that are refreshed on each recomposition. This passes the
                    // stored protocol, not typedProtocol, so it can lag behind the text field
                    // until the save completes.
                    SettingsGlassCardContent(
                        onSelectApps, scope, manager, rememberUpdatedState(preferredProtocol), rememberUpdatedState(splitTunneling)
                    )
                    // checked comes only from the collected flow, so a tap launches saveKillSwitch
                    // and the switch follows once the new value is emitted.
                    FeatureSwitch(
                        title = "Kill Switch",
                        desc = "Блокировать трафик при обрыве соединения",
                        checked = killSwitch,
                        onCheckedChange = { value -> scope.launch { manager.saveKillSwitch(value) } }
                    )
                    FeatureSwitch(
                        title = "Всегда включён",
                        desc = "Автоматически подключаться к VPN",
                        checked = alwaysOn,
                        onCheckedChange = { value -> scope.launch { manager.saveAlwaysOn(value) } }
                    )
                }
            }
        }
    }
}

/**
 * The back arrow and the title at the top of a screen reached from home.
 */
@Composable
internal fun ScreenHeader(title: String, onBack: () -> Unit) {
    // The bottom padding sets the gap between the header and whatever the screen places below it.
    Row(modifier = Modifier.padding(bottom = 32.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            // With a null contentDescription, accessibility services get no label for this back
            // button.
            Icon(Icons.Default.ArrowBack, contentDescription = null, tint = TextWhite)
        }
        Spacer(Modifier.width(8.dp))
        Text(title, color = TextWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Lays out a card row in which the text column takes the leftover width through weight(1f) and the
 * switch sits at its natural size. A list button is added after the switch only when onClick is
 * non-null; both calls on this screen omit it.
 */
@Composable
fun FeatureSwitch(title: String, desc: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, onClick: (() -> Unit)? = null) {
    GlassCard {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(desc, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Switch(checked = checked, onCheckedChange = onCheckedChange, colors = SwitchDefaults.colors(checkedThumbColor = Color.White))
            if (onClick != null) {
                Spacer(Modifier.width(12.dp))
                IconButton(onClick = onClick) { Icon(Icons.Default.List, contentDescription = null, tint = TextWhite, modifier = Modifier.size(24.dp)) }
            }
        }
    }
}

@Composable
fun GlassCard(content: @Composable () -> Unit) {
    // Clipping comes before background, so the translucent fill follows the rounded corners, and
    // the border uses the same shape to match. The Box has no size modifier and wraps its content,
    // which is why callers set fillMaxWidth inside it.
    Box(modifier = Modifier.clip(RoundedCornerShape(24.dp)).background(Navy800.copy(alpha=0.6f)).border(1.dp, Color.White.copy(alpha=0.1f), RoundedCornerShape(24.dp))) {
        content()
    }
}
