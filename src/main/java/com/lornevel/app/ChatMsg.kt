/*
 * One chat message: a flag for user or AI, its text, and an optional Base64 image.
 */
package com.lornevel.app

class ChatMsg(val fromUser: Boolean, val text: String, val imageBase64: String? = null)
