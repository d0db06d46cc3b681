/*
 * Serializable record holding a required password and optional nested UserMetadata, which is null
 * when absent.
 */
package com.lornevel.app

import kotlinx.serialization.Serializable

@Serializable
data class UserPatch(
    val password: String,
    val data: UserMetadata? = null
)
