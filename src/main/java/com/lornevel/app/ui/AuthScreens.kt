/*
 * Builds the sign-in flow as Compose screens: AuthScreen picks a login pane, a registration pane
 * or a password reset pane, and all three are driven by one AuthViewModel. Its busy, cooldown,
 * message and messageKind values disable the inputs and fill each pane's banner. Each pane keeps
 * its own form text in rememberSaveable state and passes it to a view-model call such as sendCode,
 * loginPassword, register or resetPassword only when a button is pressed. Every switch of tab,
 * login method or pane calls clearMessage, so a banner from one form does not carry over to
 * another. parseBdayDigits turns a short digit string into an ISO date for both the live preview
 * and the final check before registering.
 */
package com.lornevel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lornevel.app.AuthViewModel
import com.lornevel.app.MsgKind
import com.lornevel.app.Pwd
import java.util.Locale

@Composable
fun AuthScreen(vm: AuthViewModel) {
    var tab by rememberSaveable { mutableStateOf(0) } // 0=登录 1=注册
    // reset takes priority over tab: while it is true the segmented control is hidden and only
    // ResetPane shows. tab is left untouched, so going back returns to the same tab.
    var reset by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(18.dp))
        CbBrand(subtitle = "学 Python / C / C++，边学边练")
        Spacer(Modifier.height(26.dp))

        if (reset) {
            // The back callback both leaves the reset pane and clears the banner, so a reset error
            // is not shown on the login form.
            ResetPane(vm) { reset = false; vm.clearMessage() }
        } else {
            CbSegmented(
                labels = listOf("登录", "注册"),
                selected = tab,
                onSelect = { tab = it; vm.clearMessage() },
            )
            Spacer(Modifier.height(16.dp))
            if (tab == 0) {
                LoginPane(vm) { reset = true; vm.clearMessage() }
            } else {
                RegisterPane(vm)
            }
        }

        Spacer(Modifier.height(28.dp))
        CbHint("登录后学习进度、闯关记录会跟着账号走，换设备也不丢。")
        Spacer(Modifier.height(16.dp))
    }
}

// ---- 登录（密码 / 验证码 两种方式）----
@Composable
private fun LoginPane(model: AuthViewModel, onForgot: () -> Unit) {
    var method by rememberSaveable { mutableStateOf(0) } // 0=密码 1=验证码
    // These fields are saved across configuration changes. Because LoginPane leaves composition
    // when the user switches to the register tab or the reset pane, its saved values are dropped
    // and the fields start empty on return.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }

    CbCard {
        Text("欢迎回来", color = Cb.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("用邮箱登录，继续你的学习进度", color = Cb.muted, fontSize = 12.5.sp)
        Spacer(Modifier.height(16.dp))

        CbSegmented(
            labels = listOf("邮箱 + 密码", "邮箱 + 验证码"),
            selected = method,
            onSelect = { method = it; model.clearMessage() },
        )
        Spacer(Modifier.height(18.dp))

        CbField(label = "邮箱", value = email, onValueChange = { email = it },
            placeholder = "you@example.com", keyboardType = KeyboardType.Email, enabled = !model.busy)
        Spacer(Modifier.height(14.dp))
        // Changing method only swaps which field is shown. The typed password and code stay in
        // state and are kept if the user switches back.
        if (method == 0) {
            CbField(label = "密码", value = password, onValueChange = { password = it },
                placeholder = "输入密码", imeAction = ImeAction.Done, obscure = true, enabled = !model.busy)
        } else {
            Row(verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    // Non-digits are removed and the text is cut to six characters, so pasting "12
                    // 34-56789" leaves "123456".
                    CbField(label = "邮箱验证码", value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(6) },
                        placeholder = "6 位数字", keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done, enabled = !model.busy)
                }
                Spacer(Modifier.padding(start = 8.dp))
                // The email is passed exactly as typed, with no check in this pane. The "otp"
                // purpose tells sendCode which flow the code is for.
                CbCodeButton(model.cooldown, enabled = !model.busy) { model.sendCode("otp", email) }
            }
        }

        Spacer(Modifier.height(12.dp))
        // One banner per pane shows whatever the view model last reported, including errors raised
        // by say in the button handlers.
        CbBanner(model.message, model.messageKind)
        Spacer(Modifier.height(6.dp))
        // The branch is chosen at click time from method. The password path sends the raw
        // password, and the code path sends the already filtered digits.
        CbButton(
            text = if (method == 0) "登录" else "验证码登录",
            onClick = {
                if (method == 0) model.loginPassword(email, password) else model.loginCode(email, code)
            },
            loading = model.busy,
        )
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            CbLink("忘记密码？", onForgot)
        }
    }
}

// ---- 注册：邮箱验证码 + 用户名 + 强密码 + 生日 + 性别 ----
@Composable
private fun RegisterPane(model: AuthViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var bday by rememberSaveable { mutableStateOf("") }   // 仅数字，如 2014511 = 2014-05-11
    // -1 means no choice yet. Any other value indexes both gLabels and gValues, so the two lists
    // must keep the same order and length.
    var gender by rememberSaveable { mutableStateOf(-1) }
    val gLabels = listOf("女", "男", "其他", "保密")
    val gValues = listOf("female", "male", "other", "private")

    CbCard {
        Text("创建账号", color = Cb.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("邮箱验证码 + 用户名 + 强密码，三步完成", color = Cb.muted, fontSize = 12.5.sp)
        Spacer(Modifier.height(18.dp))

        CbField(label = "邮箱", value = email, onValueChange = { email = it },
            placeholder = "you@example.com", keyboardType = KeyboardType.Email, enabled = !model.busy)
        Spacer(Modifier.height(14.dp))

        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                CbField(label = "邮箱验证码", value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    placeholder = "6 位数字", keyboardType = KeyboardType.NumberPassword, enabled = !model.busy)
            }
            Spacer(Modifier.padding(start = 8.dp))
            // This is the same code button as in login, but with the "signup" purpose.
            CbCodeButton(model.cooldown, enabled = !model.busy) { model.sendCode("signup", email) }
        }
        Spacer(Modifier.height(14.dp))

        // Only the 20-character upper limit is applied here. The 2-character minimum in the
        // placeholder is not checked in this pane.
        CbField(label = "用户名", value = username, onValueChange = { username = it.take(20) },
            placeholder = "2–20 个字，登录后展示", enabled = !model.busy)
        Spacer(Modifier.height(14.dp))
        CbField(label = "密码", value = password, onValueChange = { password = it },
            placeholder = Pwd.HINT, obscure = true, enabled = !model.busy)
        Spacer(Modifier.height(14.dp))
        CbField(label = "确认密码", value = confirm, onValueChange = { confirm = it },
            placeholder = "再输入一次", imeAction = ImeAction.Done, obscure = true, enabled = !model.busy)
        Spacer(Modifier.height(14.dp))
        // The text is kept to at most eight digits. Clearing the message on each edit removes an
        // earlier birthday error as soon as the user starts correcting it.
        CbField(label = "生日", value = bday,
            onValueChange = { bday = it.filter(Char::isDigit).take(8); model.clearMessage() },
            placeholder = "纯数字，如 2014511 代表 2014年5月11日",
            keyboardType = KeyboardType.Number, enabled = !model.busy)
        Spacer(Modifier.height(6.dp))
        // The date is parsed again on every recomposition, so the line below updates as each digit
        // is typed.
        val parsedDate = parseBdayDigits(bday)
        Text(
            when {
                bday.isEmpty() -> "输入数字即可：2014511 = 2014年5月11日"
                parsedDate != null -> {
                    // parsedDate is always "YYYY-MM-DD", so the year, month and day sit at fixed
                    // offsets. toInt drops leading zeros: "2014-05-11" is shown as 2014 年 5 月 11
                    // 日.
                    val (yy, mm, dd) = Triple(parsedDate.substring(0,4), parsedDate.substring(5,7).toInt(), parsedDate.substring(8,10).toInt())
                    "识别为 $yy 年 $mm 月 $dd 日"
                }
                else -> "格式不对，例：2014511（2014年5月11日）"
            },
            color = Cb.muted, fontSize = 12.sp,
        )
        Spacer(Modifier.height(14.dp))

        Column(Modifier.fillMaxWidth()) {
            Text("性别", color = Cb.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(bottom = 6.dp))
            CbSegmented(labels = gLabels, selected = gender,
                onSelect = { gender = it; model.clearMessage() })
        }
        Spacer(Modifier.height(10.dp))
        CbHint("密码至少 8 位，含小写、大写、数字、符号；生日与性别用于个性化你的学习档案。")
        Spacer(Modifier.height(10.dp))
        CbBanner(model.message, model.messageKind)
        Spacer(Modifier.height(6.dp))
        // The checks run in order: password mismatch, then an unreadable birthday, then a missing
        // gender. The first failure is reported through say and register is not called. In the
        // last branch, parseBdayDigits runs again on the same bday that the earlier branch found
        // non-null.
        CbButton(
            text = "注册并登录",
            onClick = {
                when {
                    password != confirm -> model.say("两次输入的密码不一致", MsgKind.ERR)
                    parseBdayDigits(bday) == null -> model.say("生日请填数字，例：2014511 代表 2014年5月11日", MsgKind.ERR)
                    gender < 0 -> model.say("请选择性别", MsgKind.ERR)
                    else -> model.register(email, code, username, password, parseBdayDigits(bday)!!, gValues[gender])
                }
            },
            loading = model.busy,
        )
    }
}

// ---- 重置密码：邮箱验证码 + 新密码 ----
@Composable
private fun ResetPane(model: AuthViewModel, onBack: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }

    CbCard {
        Text("重置密码", color = Cb.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("验证码会发到你的邮箱，验证通过后设置新密码", color = Cb.muted, fontSize = 12.5.sp)
        Spacer(Modifier.height(18.dp))

        CbField(label = "邮箱", value = email, onValueChange = { email = it },
            placeholder = "you@example.com", keyboardType = KeyboardType.Email, enabled = !model.busy)
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                CbField(label = "邮箱验证码", value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    placeholder = "6 位数字", keyboardType = KeyboardType.NumberPassword, enabled = !model.busy)
            }
            Spacer(Modifier.padding(start = 8.dp))
            // The "reset" purpose asks for a code for the password reset flow.
            CbCodeButton(model.cooldown, enabled = !model.busy) { model.sendCode("reset", email) }
        }
        Spacer(Modifier.height(14.dp))
        CbField(label = "新密码", value = password, onValueChange = { password = it },
            placeholder = Pwd.HINT, obscure = true, enabled = !model.busy)
        Spacer(Modifier.height(14.dp))
        CbField(label = "确认新密码", value = confirm, onValueChange = { confirm = it },
            placeholder = "再输入一次", imeAction = ImeAction.Done, obscure = true, enabled = !model.busy)
        Spacer(Modifier.height(10.dp))
        CbHint("新密码至少 8 位，含小写、大写、数字、符号")
        Spacer(Modifier.height(10.dp))
        CbBanner(model.message, model.messageKind)
        Spacer(Modifier.height(6.dp))
        // The only check made here is that the two passwords match. The strength rule in the hint
        // is not tested in this pane.
        CbButton(
            text = "重设密码并登录",
            onClick = {
                if (password != confirm) model.say("两次输入的密码不一致", MsgKind.ERR)
                else model.resetPassword(email, code, password)
            },
            loading = model.busy,
        )
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            CbLink("返回登录", onBack)
        }
    }
}

// ---- 生日工具 ----
private fun daysInMonth(y: Int, m: Int): Int = when (m) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    // A leap year is divisible by 4 but not by 100, or is divisible by 400. Since && binds tighter
    // than ||, 2000 gives 29 and 1900 gives 28. Months outside 1..12 give 0, which makes the day
    // range 1..0 empty.
    2 -> if (y % 4 == 0 && y % 100 != 0 || y % 400 == 0) 29 else 28
    else -> 0
}

/** 把 yyyymd… 数字串解析成合法的 "YYYY-MM-DD"；歧义时先试两位月份，再试一位月份，取第一个合法的。 */
fun parseBdayDigits(raw: String): String? {
    // Filtering again lets callers pass raw text; here the register pane already sends digits
    // only.
    val d = raw.filter(Char::isDigit)
    // Four digits form the year and one to four form the month and day. A five-digit input gets
    // past this check but leaves a one-digit rest, which then returns null.
    if (d.length < 5 || d.length > 8) return null
    val y = d.substring(0, 4).toIntOrNull() ?: return null
    // The year range is fixed at 1900..2200 and does not depend on today's date.
    if (y !in 1900..2200) return null
    val rest = d.substring(4)
    val candidates = ArrayList<Pair<Int, Int>>()
    // Each length of rest is split in every valid way. For example, "59" gives 5/9, and "0511"
    // gives 05/11.
    when (rest.length) {
        2 -> candidates += (rest[0] - '0') to (rest[1] - '0')
        3 -> {
            // For three digits the two-digit month is tried first. "511" gives (51,1), which
            // fails, then (5,11), which is accepted as 2014-05-11. "111" is read as November 1 and
            // is never read as January 11.
            candidates += rest.substring(0, 2).toInt() to (rest[2] - '0')
            // Subtracting '0' from a digit Char gives its Int value.
            candidates += (rest[0] - '0') to rest.substring(1).toInt()
        }
        4 -> candidates += rest.substring(0, 2).toInt() to rest.substring(2).toInt()
        else -> return null
    }
    // The first candidate with a valid month and a day within that month's length is returned, and
    // later candidates are ignored.
    for ((mm, dd) in candidates) {
        if (mm !in 1..12) continue
        if (dd !in 1..daysInMonth(y, mm)) continue
        // Locale.US keeps the digits ASCII whatever the device locale is, so the result always
        // matches the fixed substring offsets used in the preview.
        return "%04d-%02d-%02d".format(Locale.US, y, mm, dd)
    }
    // The result is null when no split gives a real calendar date, such as "20140231".
    return null
}

/** 日期选择按钮：显示当前值（为空时显示占位文字），点击时回调 onClick。 */
@Composable
private fun CbDateField(
    label: String, value: String, placeholder: String,
    enabled: Boolean, onClick: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Cb.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 6.dp))
        // One shape is shared by clip and Surface, so the click ripple stays inside the same
        // rounded corners as the border.
        val shape = RoundedCornerShape(12.dp)
        // When enabled is false, clickable ignores taps but the box is still drawn the same way.
        Surface(
            modifier = Modifier.fillMaxWidth().height(52.dp).clip(shape)
                .clickable(enabled = enabled, onClick = onClick),
            shape = shape, color = Cb.card,
            border = BorderStroke(1.dp, Cb.line),
        ) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty value shows the placeholder in the muted color at 55% alpha; otherwise
                // the value is shown in the ink color.
                Text(if (value.isEmpty()) placeholder else value,
                    color = if (value.isEmpty()) Cb.muted.copy(alpha = 0.55f) else Cb.ink,
                    fontSize = 15.sp)
            }
        }
    }
}
