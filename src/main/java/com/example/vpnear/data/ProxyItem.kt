package com.example.vpnear.data

/**
 * A proxy as the API hands it out; also stored as JSON by SettingsManager. username and password
 * are absent for a proxy without authentication.
 */
data class ProxyItem(
    val ip: String,
    val port: Int,
    val username: String?,
    val password: String?,
    val type: String
)
