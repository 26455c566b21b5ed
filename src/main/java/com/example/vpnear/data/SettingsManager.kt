/*
 * Persists the app's VPN settings in a Preferences DataStore and exposes each one as a Flow that
 * falls back to a default when its key is unset. Readers collect the flows, and writers call the
 * suspend save functions, each of which edits one key. The last proxy is stored as a Gson JSON
 * string and decoded back into a ProxyItem on each emission.
 */
package com.example.vpnear.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate ties the store to the file name, so every SettingsManager built from a context
 * reads and writes the same "settings" data.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsManager(private val context: Context) {

    // These key names are what is written to disk; renaming one leaves old values unread, and its
    // flow returns to the default.
    companion object {
        val DNS_PRIMARY = stringPreferencesKey("dns_primary")
        val SPLIT_TUNNELING = booleanPreferencesKey("split_tunneling")
        val KILL_SWITCH = booleanPreferencesKey("kill_switch")
        val ALWAYS_ON = booleanPreferencesKey("always_on")
        val PREFERRED_PROTOCOL = stringPreferencesKey("preferred_protocol")
        val SPLIT_TUNNEL_APPS = stringSetPreferencesKey("split_tunnel_apps")
        val LAST_PROXY_DETAILS = stringPreferencesKey("last_proxy_details")
    }

    val dnsPrimary: Flow<String> = context.dataStore.data.map { it[DNS_PRIMARY] ?: "8.8.8.8" }
    val splitTunneling: Flow<Boolean> = context.dataStore.data.map { it[SPLIT_TUNNELING] ?: false }
    val killSwitch: Flow<Boolean> = context.dataStore.data.map { it[KILL_SWITCH] ?: false }
    val alwaysOn: Flow<Boolean> = context.dataStore.data.map { it[ALWAYS_ON] ?: false }
    val preferredProtocol: Flow<String> = context.dataStore.data.map { it[PREFERRED_PROTOCOL] ?: "socks5" }
    val splitTunnelApps: Flow<Set<String>> = context.dataStore.data.map { it[SPLIT_TUNNEL_APPS] ?: emptySet() }
    // An absent key maps to null; otherwise a new Gson instance decodes the stored JSON on every
    // emission.
    val lastProxyDetails: Flow<ProxyItem?> = context.dataStore.data.map {
        it[LAST_PROXY_DETAILS]?.let { json ->
            Gson().fromJson(json, ProxyItem::class.java)
        }
    }

    suspend fun saveDns(dns: String) { context.dataStore.edit { it[DNS_PRIMARY] = dns } }
    suspend fun saveSplitTunneling(enabled: Boolean) { context.dataStore.edit { it[SPLIT_TUNNELING] = enabled } }
    suspend fun saveKillSwitch(enabled: Boolean) { context.dataStore.edit { it[KILL_SWITCH] = enabled } }
    suspend fun saveAlwaysOn(enabled: Boolean) { context.dataStore.edit { it[ALWAYS_ON] = enabled } }
    suspend fun saveProtocol(protocol: String) { context.dataStore.edit { it[PREFERRED_PROTOCOL] = protocol } }
    suspend fun saveSplitTunnelApps(apps: Set<String>) { context.dataStore.edit { it[SPLIT_TUNNEL_APPS] = apps } }
    // Passing null removes the key instead of storing a value, so lastProxyDetails then emits
    // null.
    suspend fun saveLastProxy(proxy: ProxyItem?) {
        context.dataStore.edit {
            if (proxy != null) {
                it[LAST_PROXY_DETAILS] = Gson().toJson(proxy)
            } else {
                it.remove(LAST_PROXY_DETAILS)
            }
        }
    }
}
