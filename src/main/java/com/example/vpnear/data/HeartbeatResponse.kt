/*
 * Heartbeat reply; active_users may be absent, so activeUsers is nullable.
 */
package com.example.vpnear.data

import com.google.gson.annotations.SerializedName

data class HeartbeatResponse(
    val success: Boolean,
    @SerializedName("active_users") val activeUsers: Int?,
    val error: String?
)
