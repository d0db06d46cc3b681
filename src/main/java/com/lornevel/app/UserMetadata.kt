/*
 * Serializable record of three optional text fields, where a missing key decodes as null.
 */
package com.lornevel.app

import kotlinx.serialization.Serializable

@Serializable
data class UserMetadata(
    val username: String? = null,
    val birthday: String? = null,
    val gender: String? = null
)
