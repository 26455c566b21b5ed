/*
 * Renders the proxy-mode section of a lazy list: a semibold Blue500 heading with 8 dp of padding
 * below it, then a glass card whose content receives the caller's coroutine scope, settings
 * manager and protocol state unchanged.
 */
package com.example.vpnear.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.ui.theme.Blue500
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.ProxyModeItem(scope: CoroutineScope, settingsManager: SettingsManager, protocol: State<String>) {
    Text(
        text = "Режим прокси",
        color = Blue500,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 8.dp)
    )
    GlassCard {
        // Protocol is passed on as a State rather than its value, so any read of it happens inside
        // the card content.
        GlassCardContent(scope, settingsManager, protocol)
    }
}
