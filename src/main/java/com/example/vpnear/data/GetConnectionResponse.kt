/*
 * Reply to a per-country connection request, carrying either the proxy or an error.
 */
package com.example.vpnear.data

data class GetConnectionResponse(
    val success: Boolean,
    val proxy: ProxyItem?,
    val error: String?
)
