package com.example.vpnear.data

/**
 * The answer of get_proxies.php: every proxy the API knows.
 */
data class ProxyResponse(
    val success: Boolean,
    val proxies: List<ProxyItem>,
    val error: String?
)
