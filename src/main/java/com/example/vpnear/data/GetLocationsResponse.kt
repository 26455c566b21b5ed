/*
 * Reply listing locations; Gson maps the is_premium JSON key to isPremium.
 */
package com.example.vpnear.data

import com.google.gson.annotations.SerializedName

data class GetLocationsResponse(
    val success: Boolean,
    val locations: List<LocationItem>,
    @SerializedName("is_premium") val isPremium: Boolean,
    val error: String?
)
