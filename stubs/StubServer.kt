// STAND-IN: a small in-process replacement for the two servers the app talks to, which can't be had
// here: the sign-in service (GoTrue-style /auth/v1) and the AI model (/v1/chat/completions).
// Users, codes and tokens live in memory; the model's reply is computed from the request.
package com.lornevel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject

class StubServer private constructor(private val server: HttpServer) {
    private class User(val id: String, val email: String) {
        var password: String? = null
        var meta: Map<String, JsonElement> = emptyMap()
    }
    private class Refused(val status: Int, val msg: String) : Exception(msg)

    private val users = ConcurrentHashMap<String, User>()
    /** The code last sent to each e-mail, as (code, type); tests read it through [code]. */
    private val codes = ConcurrentHashMap<String, Pair<String, String>>()
    private val access = ConcurrentHashMap<String, String>()
    private val refresh = ConcurrentHashMap<String, String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The code last mailed to [email], or null. */
    fun code(email: String): String? = codes[email]?.first

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange): JsonElement {
        val path = ex.requestURI.path
        val body = ex.requestBody.use { it.readBytes().decodeToString() }
            .let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject }
        fun str(k: String) = (body[k] as? JsonPrimitive)?.content ?: ""
        return when ("${ex.requestMethod} $path") {
            "POST /auth/v1/otp" -> {
                users.computeIfAbsent(str("email")) { User(UUID.randomUUID().toString(), it) }
                mail(str("email"), "email")
            }
            "POST /auth/v1/recover" -> {
                if (!users.containsKey(str("email"))) throw Refused(404, "User not found")
                mail(str("email"), "recovery")
            }
            "POST /auth/v1/verify" -> {
                if (codes[str("email")] != str("token") to str("type")) throw Refused(403, "Token has expired or is invalid")
                codes.remove(str("email"))
                session(users.getValue(str("email")))
            }
            "POST /auth/v1/token" -> when (ex.requestURI.query) {
                "grant_type=password" -> {
                    val u = users[str("email")]
                    if (u?.password == null || u.password != str("password")) throw Refused(400, "Invalid login credentials")
                    session(u)
                }
                "grant_type=refresh_token" -> {
                    val email = refresh.remove(str("refresh_token")) ?: throw Refused(400, "Invalid Refresh Token")
                    session(users.getValue(email))
                }
                else -> throw Refused(400, "unsupported grant_type")
            }
            "PUT /auth/v1/user" -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val u = access[token]?.let { users[it] } ?: throw Refused(401, "invalid JWT")
                if (str("password").isNotEmpty()) u.password = str("password")
                (body["data"] as? JsonObject)?.let { u.meta = u.meta + it }
                userJson(u)
            }
            "POST /v1/chat/completions" -> chat(body)
            else -> throw Refused(404, "no route $path")
        }
    }

    private fun mail(email: String, type: String): JsonElement {
        val code = "%06d".format((0..999_999).random())
        codes[email] = code to type
        // The code is only printed and kept in memory for tests to read through code(), where
        // GoTrue would send it by e-mail.
        println("[stub] $type code for $email: $code")
        return JsonObject(emptyMap())
    }

    private fun session(u: User): JsonElement {
        // Tokens here are random UUIDs rather than the signed JWTs GoTrue issues, and they never
        // lapse, whatever expires_in says.
        val at = UUID.randomUUID().toString(); val rt = UUID.randomUUID().toString()
        access[at] = u.email; refresh[rt] = u.email
        return buildJsonObject {
            // GoTrue's session response also carries token_type and expires_at, which this one
            // leaves out.
            put("access_token", at); put("refresh_token", rt); put("expires_in", 3600); put("user", userJson(u))
        }
    }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("email", u.email); put("user_metadata", JsonObject(u.meta))
    }

    /** Model stand-in: reports how many messages came, echoes the last user text in a fence, and the image size. */
    private fun chat(body: JsonObject): JsonElement {
        if ((body["model"] as? JsonPrimitive)?.content != "agnes-2.5-flash") throw Refused(404, "model not found")
        val messages = body["messages"] as? JsonArray ?: throw Refused(400, "messages missing")
        val last = messages.last { it.jsonObject["role"]?.jsonPrimitive?.content == "user" }.jsonObject["content"]
        val parts = (last as? JsonArray)?.map { it.jsonObject } ?: emptyList()
        val text = (last as? JsonPrimitive)?.content
            ?: parts.firstOrNull { it["type"]?.jsonPrimitive?.content == "text" }?.get("text")?.jsonPrimitive?.content ?: ""
        val reply = StringBuilder("收到 ${messages.size} 条消息。")
        parts.firstOrNull { it["type"]?.jsonPrimitive?.content == "image_url" }?.let {
            val url = it["image_url"]!!.jsonObject["url"]!!.jsonPrimitive.content
            val img = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(url.substringAfter("base64,"))))
                ?: throw Refused(400, "image unreadable")
            reply.append("题图 ${img.width}x${img.height}。")
        }
        if (text.isNotBlank()) reply.append("\n```\n$text\n```")
        // A real chat-completions response also has id, model, usage and a finish_reason per
        // choice; this one carries only choices[0].message.
        return buildJsonObject {
            putJsonArray("choices") {
                addJsonObject { putJsonObject("message") { put("role", "assistant"); put("content", reply.toString()) } }
            }
        }
    }

    companion object {
        /** Starts on 127.0.0.1 at [port] (0 = any free port). */
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stub = StubServer(http)
            http.createContext("/") { ex ->
                val (status, out) = try {
                    200 to stub.route(ex)
                } catch (e: Refused) {
                    e.status to buildJsonObject { put("msg", e.msg) }
                }
                val bytes = out.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            http.start()
            return stub
        }
    }
}
