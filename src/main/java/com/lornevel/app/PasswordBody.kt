/*
 * Serializable request body pairing an email with a password, both required.
 */
package com.lornevel.app

import kotlinx.serialization.Serializable

@Serializable
data class PasswordBody(val email: String, val password: String)
