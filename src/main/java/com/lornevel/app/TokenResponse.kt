package com.lornevel.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Token reply of /verify and /token; defaults let decoding succeed when fields are omitted.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 3600,
    val user: AuthUser? = null,
)
