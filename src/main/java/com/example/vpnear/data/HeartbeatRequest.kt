/*
 * Heartbeat body, which Gson serializes under the client_id and server_ip JSON keys.
 */
package com.example.vpnear.data

import com.google.gson.annotations.SerializedName

data class HeartbeatRequest(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("server_ip") val serverIp: String
)
