/*
 * Serializable record of three required strings, so decoding fails when any of them is missing.
 */
package com.lornevel.app

import kotlinx.serialization.Serializable

@Serializable
data class VerifyBody(
    val email: String,
    val token: String,
    val type: String
)
