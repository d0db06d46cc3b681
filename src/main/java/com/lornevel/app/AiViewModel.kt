/*
 * Holds an AI chat as Compose state and keeps a short memory of it in shared preferences. send()
 * appends the user's draft and any attached image, then asks AiApi in a coroutine with the last
 * eight messages and appends the reply. Every change to items goes through updateItems, which also
 * saves it. Saved memory keeps only the sender flag and text of the last twenty messages, so
 * reloaded messages carry no image.
 */
package com.lornevel.app

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AiViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE)

    var items by mutableStateOf(loadMemory())
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var draft by mutableStateOf("")
    var pendingImage by mutableStateOf<Bitmap?>(null)
        private set
    /**
     * The attached image as Base64, kept outside Compose state; send() puts this into the message,
     * not the bitmap.
     */
    private var pendingBase64: String? = null

    fun attachImage(bitmap: Bitmap, base64: String) {
        pendingImage = bitmap; pendingBase64 = base64; error = ""
    }

    fun clearImage() { pendingImage = null; pendingBase64 = null }

    val memoryCount: Int get() = items.size

    /** 清空本地记忆。 */
    fun clearMemory() {
        items = emptyList(); draft = ""; error = ""
        runCatching { prefs.edit().remove(KEY_MEM).apply() }
    }

    fun send() {
        // Ignores new sends while a request is in flight, so replies cannot interleave.
        if (busy) return
        val text = draft.trim()
        val image = pendingBase64
        // A message needs text or an image; an image with blank text is allowed.
        if (text.isEmpty() && image == null) return
        updateItems(items + ChatMsg(true, text, image))
        draft = ""; clearImage()
        error = ""; busy = true
        viewModelScope.launch {
            try {
                // The history includes the message just added: with 30 items, items 23 to 30 are
                // sent.
                val history = items.takeLast(MEM_SEND)
                val reply = AiApi.ask(history)
                updateItems(items + ChatMsg(false, reply))
            } catch (e: Exception) {
                // On failure the user's message stays in items; only error is set.
                error = e.message ?: "网络异常，请稍后重试"
            } finally {
                busy = false
            }
        }
    }

    private fun updateItems(list: List<ChatMsg>) {
        items = list
        persist(list)
    }

    // ---- Memory persistence ----
    private fun persist(list: List<ChatMsg>) {
        runCatching {
            val arr = JSONArray()
            // Only the newest twenty are written, so older memory is dropped on each save.
            list.takeLast(MEM_STORE).forEach {
                arr.put(JSONObject().put("u", it.fromUser).put("t",
                    if (it.text.isBlank() && it.imageBase64 != null) "[题图]" else it.text))
            }
            prefs.edit().putString(KEY_MEM, arr.toString()).apply()
        }
    }

    private fun loadMemory(): List<ChatMsg> = runCatching {
        val raw = prefs.getString(KEY_MEM, "") ?: ""
        // A missing or blank value means no memory; malformed JSON falls through to the empty
        // default.
        if (raw.isBlank()) return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            // Entries with blank text are skipped.
            val t = o.optString("t", ""); if (t.isBlank()) null else ChatMsg(o.optBoolean("u", false), t)
        }
    }.getOrDefault(emptyList())

    private companion object {
        const val PREFS = "lornevel_ai"
        const val KEY_MEM = "ai_memory"
        const val MEM_SEND = 8
        const val MEM_STORE = 20
    }
}
