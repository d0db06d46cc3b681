/*
 * Serializable request body holding one refresh token under the JSON key refresh_token.
 */
package com.lornevel.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(@SerialName("refresh_token") val refreshToken: String)
