package com.example.vpnear.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.ui.theme.TextWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The split tunnelling row: its switch is saved through saveSplitTunneling and its button opens the
 * app list. Reading the states here keeps the recomposition inside this row.
 */
@Composable
internal fun SettingsGlassCardContent(
    onSelectApps: () -> Unit,
    scope: CoroutineScope,
    settingsManager: SettingsManager,
    protocolState: State<String>,
    splitTunnelingState: State<Boolean>
) {
    FeatureSwitch(
        title = "Раздельное туннелирование",
        desc = "Выбор приложений, которые идут через VPN (${protocolState.value})",
        checked = splitTunnelingState.value,
        onCheckedChange = { value -> scope.launch { saveSplitTunneling(settingsManager, value) } },
        onClick = onSelectApps
    )
}

/**
 * The DNS field, saved with saveDns.
 */
@Composable
internal fun SettingsGlassCardContent(scope: CoroutineScope, settingsManager: SettingsManager, dnsPrimary: State<String>) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("DNS", color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        // The field shows the stored value until something is typed, then what is typed, so an
        // edit never starts from text whose write is still on its way. Any text is saved as typed,
        // including an empty string.
        var typed by remember { mutableStateOf<String?>(null) }
        OutlinedTextField(
            value = typed ?: dnsPrimary.value,
            onValueChange = { value -> typed = value; scope.launch { settingsManager.saveDns(value) } },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
