/*
 * A serializable user whose absent fields take defaults; its metadata is read from the JSON key
 * user_metadata.
 */
package com.lornevel.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: String = "",
    val email: String? = null,
    @SerialName("user_metadata") val userMetadata: UserMetadata? = null,
)
