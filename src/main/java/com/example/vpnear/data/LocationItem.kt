/*
 * One entry of the locations list, holding a code and a count.
 */
package com.example.vpnear.data

data class LocationItem(
    val code: String,
    val count: Int
)
