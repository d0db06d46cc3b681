/*
 * End-to-end tests that launch MainActivity against the stub server and drive the screens through
 * the compose rule. The first walks sign-up from an empty store to home and back out. The second
 * starts from a stored session and uses the text chat, copying and memory clearing.
 */
package com.lornevel.app

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The app as MainActivity starts it: sign-in, sign-up, home, the AI text chat, sign-out. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1500dp")
class AppTest {
    @get:Rule val server = StubRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun signUpOnTheSignInScreenThenSignOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("欢迎回来").assertExists()
            compose.onNodeWithText("注册").performClick()
            // Fields are matched by their text-input action and addressed by position, so this
            // order must follow the form's layout: email, code, username, password, confirmation,
            // birthday.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("new@b.co")
            compose.onNodeWithText("获取验证码").performClick()
            compose.await("验证码已发到 new@b.co")
            // The code is read from the stub rather than from a mailbox.
            fields[1].performTextInput(server.stub.code("new@b.co")!!)
            fields[2].performTextInput("Ann")
            fields[3].performTextInput("Passw0rd!")
            fields[4].performTextInput("Passw0rd!")
            // The seven digits 2014511 are read as year 2014, month 5, day 11, which the hint
            // confirms.
            fields[5].performTextInput("2014511")
            compose.onNodeWithText("识别为 2014 年 5 月 11 日").assertExists()
            // Scrolling first puts the control on screen before the click.
            compose.onNodeWithText("女").performScrollTo().performClick()
            compose.onNodeWithText("注册并登录").performScrollTo().performClick()
            compose.await("你好，Ann")
            compose.onNodeWithText("new@b.co").assertExists()
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            compose.await("欢迎回来")
        }
    }

    @Test fun storedSessionOpensHomeAndTheAiChat() {
        SessionStore(app).write(StoredSession("tok", "", Long.MAX_VALUE, "ann@b.co", "Ann"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("你好，Ann").assertExists()
            compose.onNodeWithText("ann@b.co").assertExists()
            compose.onNodeWithText("AI 答疑 · 文字提问").performClick()
            compose.onNodeWithText("怎么用").assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("print(1)")
            compose.onNodeWithText("发送").performClick()
            compose.await("收到 1 条消息。")
            // Only one copy control exists at this point, and it copies the question text
            // print(1).
            compose.onNodeWithText("复制").performClick()
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals("print(1)", clip.getItemAt(0).text.toString())

            // Clearing needs a confirmation; after it, the empty chat shows its usage hint again.
            compose.onNodeWithText("清除记忆").performClick()
            compose.onNodeWithText("清除").performClick()
            compose.await("怎么用")
            compose.onNodeWithText("‹ 返回").performClick()
            compose.await("你好，Ann")
        }
    }
}
