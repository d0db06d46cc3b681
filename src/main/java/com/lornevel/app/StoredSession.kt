package com.lornevel.app

import kotlinx.serialization.Serializable

/**
 * The signed-in session as kept by [SessionStore]; expiresAt is epoch milliseconds.
 */
@Serializable
data class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val email: String,
    val username: String,
)
