/*
 * Turns the sign-in service's endpoints into suspend functions that encode a small JSON body, send
 * it through one shared call routine and decode the token or user reply. Every request goes
 * through call, which runs on the IO dispatcher, reads the base address on each request and turns
 * any status of 400 or more into AuthException. Email and code inputs are trimmed before sending,
 * while passwords and refresh tokens go as given. AiApi reuses both call and json.
 */
package com.lornevel.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Client of the sign-in service (GoTrue-style REST under /auth/v1).
 * The server address is the system property `lornevel.api`, read at each call.
 */
object AuthApi {
    /**
     * ignoreUnknownKeys lets the reply classes decode bodies that carry fields they don't declare.
     */
    val json = Json { ignoreUnknownKeys = true }

    class AuthException(message: String) : Exception(message)

    suspend fun sendCode(email: String) {
        call("POST", "/auth/v1/otp", json.encodeToString(OtpBody.serializer(), OtpBody(email.trim())))
    }

    suspend fun sendRecover(email: String) {
        call("POST", "/auth/v1/recover", json.encodeToString(OtpBody.serializer(), OtpBody(email.trim())))
    }

    /**
     * Both verify variants post to the same endpoint and differ only in the type field: email for
     * code sign-in, recovery for a password reset.
     */
    suspend fun verifyCode(email: String, code: String): TokenResponse = verify(email, code, "email")

    suspend fun verifyRecovery(email: String, code: String): TokenResponse = verify(email, code, "recovery")

    private suspend fun verify(email: String, code: String, type: String): TokenResponse = token(
        "/auth/v1/verify",
        json.encodeToString(VerifyBody.serializer(), VerifyBody(email.trim(), code.trim(), type)),
    )

    suspend fun signInPassword(email: String, password: String): TokenResponse = token(
        "/auth/v1/token?grant_type=password",
        json.encodeToString(PasswordBody.serializer(), PasswordBody(email.trim(), password)),
    )

    suspend fun refresh(refreshToken: String): TokenResponse = token(
        "/auth/v1/token?grant_type=refresh_token",
        json.encodeToString(RefreshBody.serializer(), RefreshBody(refreshToken)),
    )

    /** Sets the password and, when any is given, the profile fields; returns the updated user. */
    suspend fun updateUser(
        token: String,
        password: String,
        username: String?,
        birthday: String? = null,
        gender: String? = null,
    ): AuthUser {
        // When no profile field is given, data stays null instead of becoming an empty metadata
        // object; one non-null field is enough to send the metadata.
        val data = if (username == null && birthday == null && gender == null) null
            else UserMetadata(username, birthday, gender)
        val body = json.encodeToString(UserPatch.serializer(), UserPatch(password, data))
        return json.decodeFromString(AuthUser.serializer(), call("PUT", "/auth/v1/user", body, token))
    }

    private suspend fun token(path: String, body: String): TokenResponse =
        json.decodeFromString(TokenResponse.serializer(), call("POST", path, body))

    /**
     * Sends one JSON request off the main thread and returns the reply body. A refused call
     * throws [AuthException] with the server's own message.
     */
    internal suspend fun call(method: String, path: String, body: String, bearer: String? = null): String =
        withContext(Dispatchers.IO) {
            // The property is read per request, so a change takes effect on the next call.
            // Trimming a trailing slash keeps base + path from doubling it.
            val base = System.getProperty("lornevel.api", "http://127.0.0.1:8787").trimEnd('/')
            val conn = URL(base + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                if (bearer != null) conn.setRequestProperty("Authorization", "Bearer $bearer")
                conn.outputStream.use { it.write(body.toByteArray()) }
                val code = conn.responseCode
                // Below 400 the body comes from inputStream, otherwise from errorStream, which can
                // be null; a null stream yields an empty string.
                val text = (if (code < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                // An empty or non-JSON error body makes errorText return null, so the fallback
                // names the status, e.g. 503 gives 请求失败（HTTP 503）.
                if (code >= 400) throw AuthException(errorText(text) ?: "请求失败（HTTP $code）")
                text
            } finally {
                conn.disconnect()
            }
        }

    /** The message of an error body: msg, error_description, message, or error (text or object). */
    private fun errorText(body: String): String? {
        // Returns null for anything that isn't a JSON object. Only string primitives count, tried
        // in list order, so {"error":{"message":"x"}} yields x and a numeric msg is skipped.
        val o = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        val err = o["error"]
        val nested = (err as? JsonObject)?.get("message")
        return listOf(o["msg"], o["error_description"], o["message"], nested, err)
            .firstNotNullOfOrNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
    }
}
