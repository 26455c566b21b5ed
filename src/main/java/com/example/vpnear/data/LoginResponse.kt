/*
 * Login reply with an optional token, the is_premium flag and an optional error.
 */
package com.example.vpnear.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val success: Boolean,
    val token: String?,
    @SerializedName("is_premium") val isPremium: Boolean,
    val error: String?
)
