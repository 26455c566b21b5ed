/*
 * Draws the connection section of a lazy settings list: a semibold blue heading, then a glass card
 * whose contents come from SettingsGlassCardContent.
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

/**
 * Being private with a LazyItemScope receiver, it can be called only from lazy list item blocks in
 * this file.
 */
@Composable
private fun LazyItemScope.SettingsScreenItemContent(
    scope: CoroutineScope,
    settingsManager: SettingsManager,
    dnsPrimary: State<String>
) {
    Text(
        text = "Подключение",
        fontWeight = FontWeight.SemiBold,
        color = Blue500,
        modifier = Modifier.padding(bottom = 8.dp)
    )

    GlassCard {
        // Scope, manager and DNS state are passed through as given, and this composable reads none
        // of them.
        SettingsGlassCardContent(scope, settingsManager, dnsPrimary)
    }
}
