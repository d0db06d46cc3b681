/*
 * Drives email sign-up, code or password login, password reset and token refresh for a Compose UI.
 * It exposes observable state for the session, a busy flag, a user-facing message with its kind,
 * and a resend cooldown. Each public flow first checks its input synchronously, posting an error
 * and returning early. It then launches a coroutine that wraps the AuthApi calls in begin and end,
 * so busy is cleared even when a call throws. Successful token responses go through persist, which
 * writes the SessionStore and then updates session, so the stored and in-memory sessions stay in
 * step.
 */
package com.lornevel.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds auth state + all the flow logic.
 * Keeps the session in a [SessionStore] and restores it on creation.
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)

    /**
     * Read from the store during construction; the init block below runs after these initialisers,
     * so restoreIfNeeded sees the restored value.
     */
    var session: StoredSession? by mutableStateOf(store.read()); private set
    var busy by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    var messageKind by mutableStateOf(MsgKind.NONE); private set
    /**
     * Seconds left before another code may be sent; sendCode returns silently while this is above
     * zero.
     */
    var cooldown by mutableStateOf(0); private set

    val loggedIn: Boolean get() = session != null
    /**
     * Falls back to the email when the username is blank, and to an empty string when logged out.
     */
    val displayName: String get() = session?.let { it.username.ifBlank { it.email } } ?: ""

    companion object { const val COOLDOWN_SECONDS = 60 }

    init { restoreIfNeeded() }

    private fun restoreIfNeeded() {
        val s = session ?: return
        // Without a refresh token the stored session is kept as is, even if it has expired.
        if (s.refreshToken.isBlank()) return
        // If the access token is still valid for more than a minute, nothing to do.
        if (s.expiresAt - System.currentTimeMillis() > 60_000) return
        // A token expiring in 30 seconds gives 30_000, which is not above 60_000, so it reaches
        // here; an already expired one gives a negative value and also does.
        viewModelScope.launch {
            try {
                val res = AuthApi.refresh(s.refreshToken)
                // The stored email and username serve as fallbacks when the refresh response
                // carries no user.
                persist(res, s.email, s.username)
            } catch (_: Exception) {
                // Refresh failed — drop the session.
                store.clear(); session = null
            }
        }
    }

    fun say(text: String, kind: MsgKind) { message = text; messageKind = kind }
    fun clearMessage() { message = ""; messageKind = MsgKind.NONE }

    /**
     * Clearing the message at the start means only the latest flow's outcome is shown.
     */
    private fun begin() { busy = true; clearMessage() }
    private fun end() { busy = false }
    private fun fail(e: Throwable) {
        // A missing or blank exception message falls back to a generic network-error text.
        say(e.message?.takeIf { it.isNotBlank() } ?: "网络异常，请稍后重试", MsgKind.ERR)
    }

    /** Persist a token response as the active session. */
    private fun persist(res: TokenResponse, fallbackEmail: String, fallbackName: String) {
        // expiresIn is in seconds, so 3600 sets expiresAt one hour past now in milliseconds. A
        // missing refresh token is stored as an empty string, which makes restoreIfNeeded skip
        // refreshing later.
        val s = StoredSession(
            accessToken = res.accessToken,
            refreshToken = res.refreshToken ?: "",
            expiresAt = System.currentTimeMillis() + res.expiresIn * 1000,
            email = res.user?.email ?: fallbackEmail,
            username = res.user?.userMetadata?.username ?: fallbackName,
        )
        store.write(s); session = s
    }

    // ---- cooldown ticker ----
    private var cdJob: Job? = null
    private fun startCooldown() {
        // Cancelling the previous ticker first stops two loops from decrementing the same counter.
        cdJob?.cancel(); cooldown = COOLDOWN_SECONDS
        cdJob = viewModelScope.launch {
            // Ticks once per second from 60 down to 0, and stops early if the view model scope is
            // cancelled.
            while (cooldown > 0) { delay(1000); cooldown -= 1 }
        }
    }

    // ---- flows ----

    fun sendCode(scope: String, email: String) {  // scope "reset" sends a recovery code
        if (cooldown > 0) return
        if (!isEmail(email)) { say("请先填写正确的邮箱地址", MsgKind.ERR); return }
        viewModelScope.launch {
            begin()
            say("验证码发送中…", MsgKind.NONE)
            try {
                // Any scope other than "reset" sends an ordinary login or sign-up code.
                if (scope == "reset") AuthApi.sendRecover(email) else AuthApi.sendCode(email)
                say("验证码已发到 $email，6 位数字，5 分钟内有效", MsgKind.OK)
                // The cooldown starts only after a successful send, so a failed send can be
                // retried at once.
                startCooldown()
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    fun register(
        email: String,
        code: String,
        username: String,
        password: String,
        birthday: String,
        gender: String,
    ) {
        if (!checkCommon(email, code)) return
        // The trimmed length is counted, so "  ab " passes with length 2.
        if (username.trim().length !in 2..20) { say("用户名 2–20 个字", MsgKind.ERR); return }
        val pwdIssue = Pwd.issue(password)
        if (pwdIssue != null) { say(pwdIssue, MsgKind.ERR); return }
        if (!birthday.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) {
            say("请选择生日", MsgKind.ERR); return
        }
        // Parse strictly, reject future dates and require an age between 4 and 120.
        val bDate: Date? = try {
            // Non-lenient parsing rejects dates such as 2023-02-30 that still match the regex.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
            fmt.parse(birthday)
        } catch (_: Exception) { null }
        if (bDate == null) { say("生日格式不正确", MsgKind.ERR); return }
        val today = Calendar.getInstance()
        val birth = Calendar.getInstance().also { it.time = bDate }
        if (birth.after(today)) { say("生日不能晚于今天", MsgKind.ERR); return }
        // Example: birth on day 200 of a year, and today on day 150 thirty years later, gives 30 -
        // 1 = 29.
        val ageFull = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR) -
            (if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) 1 else 0)
        if (ageFull < 4 || ageFull > 120) { say("生日看起来不太对，请重新选择", MsgKind.ERR); return }
        if (gender !in listOf("female", "male", "other", "private")) {
            say("请选择性别", MsgKind.ERR); return
        }
        viewModelScope.launch {
            begin()
            try {
                // Verifying the code yields an access token, which is then used to set the
                // password and profile on that account.
                val v = AuthApi.verifyCode(email, code)
                if (v.accessToken.isBlank()) throw AuthApi.AuthException("验证码不正确或已过期")
                val user = AuthApi.updateUser(
                    v.accessToken, password, username.trim(), birthday, gender,
                )
                // The user returned by updateUser replaces the one in the verify response, so
                // persist stores the new username.
                val res = v.copy(user = user)
                persist(res, email, username.trim())
                say("注册成功，欢迎 ${username.trim()}", MsgKind.OK)
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    fun loginPassword(email: String, password: String) {
        if (!isEmail(email)) { say("请填写正确的邮箱地址", MsgKind.ERR); return }
        if (password.isEmpty()) { say("请填写密码", MsgKind.ERR); return }
        viewModelScope.launch {
            begin()
            try {
                val res = AuthApi.signInPassword(email, password)
                // With an empty fallback name, displayName shows the email unless the response
                // carries a username.
                persist(res, email, "")
                say("已登录", MsgKind.OK)
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    fun loginCode(email: String, code: String) {
        if (!checkCommon(email, code)) return
        viewModelScope.launch {
            begin()
            try {
                val res = AuthApi.verifyCode(email, code)
                persist(res, email, "")
                say("已登录", MsgKind.OK)
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    fun resetPassword(email: String, code: String, newPassword: String) {
        if (!checkCommon(email, code)) return
        val pwdIssue = Pwd.issue(newPassword)
        if (pwdIssue != null) { say(pwdIssue, MsgKind.ERR); return }
        viewModelScope.launch {
            begin()
            try {
                val res = AuthApi.verifyRecovery(email, code)
                if (res.accessToken.isBlank()) throw AuthApi.AuthException("验证码不正确或已过期")
                // If updateUser throws, persist is skipped and no session is stored.
                AuthApi.updateUser(res.accessToken, newPassword, null)
                persist(res, email, "")
                say("密码已重设，已为你登录", MsgKind.OK)
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    fun logout() {
        // Only the local session is dropped; no server call is made.
        store.clear(); session = null; clearMessage()
    }

    // ---- validation helpers ----
    private fun checkCommon(email: String, code: String): Boolean {
        if (!isEmail(email)) { say("请填写正确的邮箱地址", MsgKind.ERR); return false }
        // The code must be exactly six digits once surrounding whitespace is trimmed.
        if (!code.trim().matches(Regex("^\\d{6}$"))) {
            say("验证码是 6 位数字，请检查邮箱", MsgKind.ERR); return false
        }
        return true
    }

    fun isEmail(v: String): Boolean = v.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
}
