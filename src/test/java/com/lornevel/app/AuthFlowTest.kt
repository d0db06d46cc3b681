/*
 * Drives AuthViewModel directly against the stub server. It covers code sending and its cooldown,
 * sign-up, password and code sign-in, password reset, and the session refresh on start. It also
 * covers the local checks on password rules, birthday digits and registration fields. Each server
 * call runs in the background, so tests wait for busy to clear before asserting. signUp is the
 * shared setup that returns a signed-in view model.
 */
package com.lornevel.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lornevel.app.ui.parseBdayDigits
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthFlowTest {
    @get:Rule val server = StubRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val pwd = "Passw0rd!"

    private fun signUp(email: String): AuthViewModel {
        val vm = AuthViewModel(app)
        vm.sendCode("signup", email)
        waitFor { !vm.busy }
        // Birthday and gender use their stored formats, an ISO date and a lowercase word.
        vm.register(email, server.stub.code(email)!!, "Ann", pwd, "2010-05-11", "female")
        waitFor { !vm.busy }
        assertEquals("注册成功，欢迎 Ann", vm.message)
        return vm
    }

    @Test fun sendCodeChecksEmailAndCoolsDown() {
        val vm = AuthViewModel(app)
        // An invalid email is rejected at once, so the message is set without waiting.
        vm.sendCode("otp", "not-an-email")
        assertEquals("请先填写正确的邮箱地址", vm.message)
        vm.sendCode("otp", "a@b.co")
        waitFor { !vm.busy }
        assertEquals(MsgKind.OK, vm.messageKind)
        assertEquals(60, vm.cooldown)
        val first = server.stub.code("a@b.co")
        // A second send during the 60-second cooldown starts no work and issues no new code.
        vm.sendCode("otp", "a@b.co")
        assertFalse(vm.busy)
        assertEquals(first, server.stub.code("a@b.co"))
        // Advancing the main looper by 60 seconds runs the cooldown down to zero, so it ticks on
        // the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(0, vm.cooldown)
    }

    @Test fun signUpStoresTheProfileAndSignOutForgetsIt() {
        val vm = signUp("new@b.co")
        assertEquals("Ann", vm.displayName)
        assertEquals("new@b.co", SessionStore(app).read()!!.email)
        vm.logout()
        assertFalse(vm.loggedIn)
        assertNull(SessionStore(app).read())
    }

    @Test fun passwordSignInShowsTheServersErrorThenSignsIn() {
        // The server's own error text reaches message unchanged, through AuthApi's errorText.
        val vm = signUp("p@b.co").apply { logout() }
        vm.loginPassword("p@b.co", "Wrong0!xx")
        waitFor { !vm.busy }
        assertEquals("Invalid login credentials", vm.message)
        assertEquals(MsgKind.ERR, vm.messageKind)
        vm.loginPassword("p@b.co", pwd)
        waitFor { !vm.busy }
        assertEquals("Ann", vm.displayName)
    }

    @Test fun codeSignIn() {
        signUp("c@b.co").logout()
        val vm = AuthViewModel(app)
        vm.sendCode("otp", "c@b.co")
        waitFor { !vm.busy }
        vm.loginCode("c@b.co", server.stub.code("c@b.co")!!)
        waitFor { !vm.busy }
        assertEquals("已登录", vm.message)
        assertTrue(vm.loggedIn)
    }

    @Test fun resetSetsTheNewPassword() {
        signUp("r@b.co").logout()
        val vm = AuthViewModel(app)
        vm.sendCode("reset", "r@b.co")
        waitFor { !vm.busy }
        vm.resetPassword("r@b.co", server.stub.code("r@b.co")!!, "N3w!pass")
        waitFor { !vm.busy }
        assertEquals("密码已重设，已为你登录", vm.message)
        vm.logout()
        // After a reset the old password must fail and the new one succeed.
        vm.loginPassword("r@b.co", pwd)
        waitFor { !vm.busy }
        assertFalse(vm.loggedIn)
        vm.loginPassword("r@b.co", "N3w!pass")
        waitFor { !vm.busy }
        assertTrue(vm.loggedIn)
    }

    @Test fun expiringSessionIsRefreshedOnStartAndARefusedOneDropped() {
        val old = signUp("s@b.co").session!!
        val store = SessionStore(app)
        // An expiresAt of now makes the stored session due, so a new view model refreshes it on
        // creation. The new expiry exceeds now by more than 3,000,000 ms, consistent with
        // expires_in 3600 s.
        store.write(old.copy(expiresAt = System.currentTimeMillis()))
        val vm = AuthViewModel(app)
        waitFor { vm.session!!.accessToken != old.accessToken }
        assertTrue(vm.session!!.expiresAt > System.currentTimeMillis() + 3_000_000)
        assertEquals(vm.session, store.read())

        // A bogus refresh token makes the refresh fail, which signs out and deletes the stored
        // session.
        store.write(old.copy(refreshToken = "bogus", expiresAt = System.currentTimeMillis()))
        val refused = AuthViewModel(app)
        waitFor { !refused.loggedIn }
        assertNull(store.read())
    }

    @Test fun passwordRulesReportTheFirstFailure() {
        // Each case breaks exactly one rule, so the order shows which rule is checked first:
        // length, then lowercase, uppercase, digit, symbol.
        assertEquals("密码至少 8 位", Pwd.issue("Ab1!"))
        assertEquals("密码需包含小写字母", Pwd.issue("ABCDEFG1!"))
        assertEquals("密码需包含大写字母", Pwd.issue("abcdefg1!"))
        assertEquals("密码需包含数字", Pwd.issue("Abcdefgh!"))
        assertEquals("密码需包含符号（如 ! @ # ?）", Pwd.issue("Abcdefg1"))
        assertNull(Pwd.issue("Abcdefg1!"))
    }

    @Test fun birthdayDigitsParse() {
        // The first four digits are the year. 2014111 becomes 2014-11-01, not January 11, and
        // 201451 gets day 01. Too few digits give null. 20000229 is valid but 19000229 is not,
        // because 1900 isn't a leap year, and 1899 is rejected.
        assertEquals("2014-05-11", parseBdayDigits("2014511"))
        assertEquals("2014-11-01", parseBdayDigits("2014111"))
        assertEquals("2014-05-01", parseBdayDigits("201451"))
        assertEquals("2000-02-29", parseBdayDigits("20000229"))
        assertNull(parseBdayDigits("19000229"))
        assertNull(parseBdayDigits("18990511"))
        assertNull(parseBdayDigits("20145"))
    }

    @Test fun registerChecksEachFieldBeforeCallingTheServer() {
        val vm = AuthViewModel(app)
        val ok = listOf("x@b.co", "123456", "Ann", pwd, "2010-05-11", "female")
        val future = LocalDate.now().plusDays(1).toString()
        val toddler = LocalDate.now().minusYears(2).toString()
        val cases = mapOf(
            0 to ("bad" to "请填写正确的邮箱地址"), 1 to ("12345" to "验证码是 6 位数字，请检查邮箱"),
            2 to ("A" to "用户名 2–20 个字"), 3 to ("short" to "密码至少 8 位"),
            4 to ("2010/05/11" to "请选择生日"),
        )
        // Each case replaces one argument of a valid set, so the message proves that field is
        // checked and reported.
        for ((i, case) in cases) {
            val args = ok.toMutableList().also { it[i] = case.first }
            vm.register(args[0], args[1], args[2], args[3], args[4], args[5])
            assertEquals(case.second, vm.message)
        }
        // Covers an impossible date, a future date and an age of only two years.
        for ((bday, msg) in listOf("2010-02-30" to "生日格式不正确", future to "生日不能晚于今天",
                toddler to "生日看起来不太对，请重新选择")) {
            vm.register("x@b.co", "123456", "Ann", pwd, bday, "female")
            assertEquals(msg, vm.message)
        }
        vm.register("x@b.co", "123456", "Ann", pwd, "2010-05-11", "")
        assertEquals("请选择性别", vm.message)
        // None of the failing cases starts a request: busy stays false and no one is signed in.
        assertFalse(vm.busy)
        assertFalse(vm.loggedIn)
    }
}
