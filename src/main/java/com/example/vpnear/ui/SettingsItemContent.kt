/*
 * Renders the security part of the settings screen: a heading, a card with protocol and
 * split-tunneling controls, then two toggles. Each toggle's position is read from a passed-in
 * State, and a flip only asks SettingsManager to save the new value in the caller's scope, so the
 * switch moves once that State changes.
 */
package com.example.vpnear.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.ui.theme.Blue500
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Emits several sibling elements with no wrapping layout, so the caller's container decides how
 * they are arranged.
 */
@Composable
internal fun SettingsItemContent(
    scope: CoroutineScope,
    settingsManager: SettingsManager,
    onSelectApps: () -> Unit,
    protocolState: State<String>,
    splitTunnelingState: State<Boolean>,
    killSwitchState: State<Boolean>,
    alwaysOnState: State<Boolean>
) {
    Text(
        text = "Безопасность",
        color = Blue500,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 8.dp),
    )

    GlassCard {
        // Only the protocol and split-tunneling states go into the card; the kill-switch and
        // always-on states stay with the toggles below.
        SettingsGlassCardContent(
            onSelectApps = onSelectApps,
            scope = scope,
            settingsManager = settingsManager,
            protocolState = protocolState,
            splitTunnelingState = splitTunnelingState,
        )
    }

    // Toggle changes are persisted asynchronously in the screen's coroutine scope
    FeatureSwitch(
        title = "Kill Switch",
        desc = "Блокировать сеть при разрыве",
        checked = killSwitchState.value,
        onCheckedChange = { scope.launch { settingsManager.saveKillSwitch(it) } },
    )

    // Like the kill switch, each flip launches its own save coroutine, so quick repeated flips
    // start several saves.
    FeatureSwitch(
        title = "Всегда включен",
        desc = "Автоподключение при запуске",
        checked = alwaysOnState.value,
        onCheckedChange = { scope.launch { settingsManager.saveAlwaysOn(it) } },
    )
}
