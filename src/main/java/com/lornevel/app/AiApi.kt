/*
 * Builds a chat-completion request from the conversation history, sends it through AuthApi.call
 * and returns the text of the first choice's message. Each turn becomes a user or assistant
 * message. A turn with an image becomes a content array holding an optional text part and a JPEG
 * data URL. Transport errors reach the caller as AuthApi's exceptions, while a reply with no
 * usable text becomes an IllegalStateException.
 */
package com.lornevel.app

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * AI 答疑 client: an OpenAI-style chat completion with the free model, at the `lornevel.api` address.
 */
object AiApi {
    const val MODEL = "agnes-2.5-flash"

    /** Sends the history (user/assistant turns, images inline) and returns the reply's text. */
    suspend fun ask(history: List<ChatMsg>): String {
        val body = buildJsonObject {
            put("model", MODEL)
            putJsonArray("messages") {
                for (m in history) addJsonObject {
                    put("role", if (m.fromUser) "user" else "assistant")
                    // A text-only turn sends content as a plain string. With an image, blank text
                    // is dropped, so only the image part is sent.
                    if (m.imageBase64 == null) put("content", m.text) else putJsonArray("content") {
                        if (m.text.isNotBlank()) addJsonObject { put("type", "text"); put("text", m.text) }
                        addJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") { put("url", "data:image/jpeg;base64,${m.imageBase64}") }
                        }
                    }
                }
            }
        }
        val reply = AuthApi.call("POST", "/v1/chat/completions", body.toString())
        // A missing key, an empty choices array or non-primitive content throws inside runCatching
        // and becomes null, so it ends up in the same blank-reply error as an empty answer.
        val content = runCatching {
            AuthApi.json.parseToJsonElement(reply).jsonObject["choices"]!!.jsonArray[0]
                .jsonObject["message"]!!.jsonObject["content"] as JsonPrimitive
        }.getOrNull()?.content
        if (content.isNullOrBlank()) throw IllegalStateException("AI 没有给出回答，请稍后重试")
        return content
    }
}
