package com.example.vpnear.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.ui.theme.Navy900
import com.example.vpnear.ui.theme.TextWhite
import kotlinx.coroutines.launch

/**
 * One row per launchable app; a checked app is in split_tunnel_apps, which MyVpnService leaves out
 * of the tunnel.
 */
@Composable
fun AppSelectionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val manager = remember { SettingsManager(context) }
    val selectedApps by manager.splitTunnelApps.collectAsState(initial = emptySet())
    // Label and package name of every app with a launcher activity, read once per visit.
    val apps = remember {
        val pm = context.packageManager
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
            .distinctBy { it.second }
            .sortedBy { it.first.lowercase() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Navy900)
            .systemBarsPadding()
            .padding(24.dp)
    ) {
        ScreenHeader("Приложения", onBack)

        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(apps, key = { it.second }) { (label, packageName) ->
                val checked = packageName in selectedApps
                GlassCard {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(value = checked, onValueChange = { on ->
                                scope.launch { manager.saveSplitTunnelApps(if (on) selectedApps + packageName else selectedApps - packageName) }
                            })
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(label, color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Text(packageName, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                        }
                        Checkbox(checked = checked, onCheckedChange = null)
                    }
                }
            }
        }
    }
}
