/*
 * Serializable request body carrying an email, with create_user sent as true unless the caller
 * sets it.
 */
package com.lornevel.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpBody(
    val email: String,
    @SerialName("create_user") val createUser: Boolean = true,
)
