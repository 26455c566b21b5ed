package com.example.vpnear.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.ui.theme.TextWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The proxy mode choice: one row for "socks5" and one for "http", the stored one selected. Picking a
 * row saves it; the selection moves once the stored value changes.
 */
@Composable
internal fun GlassCardContent(scope: CoroutineScope, settingsManager: SettingsManager, protocol: State<String>) {
    val modes = listOf<Pair<String, suspend (SettingsManager) -> Unit>>(
        "socks5" to ::saveSocks5Protocol,
        "http" to ::saveHttpProtocol
    )
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        for ((mode, save) in modes) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = protocol.value == mode, onClick = { scope.launch { save(settingsManager) } }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = protocol.value == mode, onClick = null)
                Text(mode.uppercase(), color = TextWhite, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
