/*
 * Builds the signed-in home screen as one scrolling column: a greeting card, a language picker, a
 * list of feature rows, a logout button, an optional message banner and a footer hint. All account
 * data comes from the view model: displayName, session, message and messageKind are read, and
 * logout is called. The only local state is the chosen language index. Navigation is left to the
 * caller through onOpenAi, which receives 0 for the text question row and 1 for the photo question
 * row.
 */
package com.lornevel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lornevel.app.AuthViewModel
import com.lornevel.app.MsgKind

@Composable
fun HomeScreen(
    vm: AuthViewModel,
    onOpenAi: (Int) -> Unit,
) {
    // Index into langs, from 0 to 2, starting at 0 (Python); rememberSaveable keeps the choice
    // when the activity is recreated, for example on rotation.
    var lang by rememberSaveable { mutableStateOf(0) }
    // The position of each label and accent-color pair is the index stored in lang, so reordering
    // this list changes which language a saved index selects.
    val langs = listOf("Python" to Cb.py, "C" to Cb.c, "C++" to Cb.cpp)
    // Insets padding comes before verticalScroll, so the scrolling area stays between the status
    // and navigation bars; the padding after verticalScroll sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CbBrand("你的编程训练场")
        Spacer(Modifier.height(22.dp))

        CbCard {
            Text(
                text = "你好，" + vm.displayName,
                color = Cb.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(5.dp))
            // When session is null the email line shows empty text, but it and the spacers around
            // it still take their place in the card.
            Text(text = vm.session?.email ?: "", color = Cb.muted, fontSize = 12.5.sp)
            Spacer(Modifier.height(14.dp))
            CbDivider()
            Spacer(Modifier.height(14.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Surface(shape = RoundedCornerShape(7.dp), color = Cb.okSoft) {
                    Text(
                        text = "OK",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Cb.ok,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Inside a Row, a start padding of 8dp on an empty Spacer acts as a horizontal gap
                // between the badge and the caption.
                Spacer(Modifier.padding(start = 8.dp))
                Text(text = "注册 / 登录 / 找回密码全部可用", color = Cb.muted, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(18.dp))
        Text(text = "学习语言", color = Cb.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair is destructured into label and color, and a chip is selected only when its
            // position equals lang.
            langs.forEachIndexed { i, (label, color) ->
                val sel = i == lang
                // clip comes before clickable so the touch ripple stays inside the rounded shape;
                // a selected chip uses its language color at 12% alpha for the fill and 45% for
                // the border. Tapping "C" sets lang to 1, and recomposition then restyles that
                // chip as selected.
                Surface(
                    modifier = Modifier
                        .clip(RoundedCornerShape(11.dp))
                        .clickable { lang = i },
                    shape = RoundedCornerShape(11.dp),
                    color = if (sel) color.copy(alpha = 0.12f) else Cb.card,
                    border = BorderStroke(1.dp, if (sel) color.copy(alpha = 0.45f) else Cb.line),
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
                        color = if (sel) color else Cb.muted,
                        fontSize = 13.5.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Text(text = "功能", color = Cb.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // The argument passed to onOpenAi picks the question mode: 0 here for typed questions,
            // 1 on the next row for photo questions.
            CbRow(title = "AI 答疑 · 文字提问", sub = "直接把问题打给它，或用键盘上方的语音转文字", status = "可用", statusColor = Cb.ok, onClick = { onOpenAi(0) })
            CbRow(title = "AI 答疑 · 拍照答疑", sub = "把题目拍下来发给它，自动读题并给出思路与答案", status = "可用", statusColor = Cb.ok, onClick = { onOpenAi(1) })
            // This row and the next pass no onClick and show a muted status instead of the ok
            // color.
            CbRow(title = "练习闯关", sub = "按知识点出题、判分、讲解，进度随账号同步", status = "待接入", statusColor = Cb.muted)
            CbRow(title = "AI 精讲", sub = "知识点逐层拆解，配示例代码与常见坑", status = "待接入", statusColor = Cb.muted)
        }

        Spacer(Modifier.height(22.dp))
        // Tapping anywhere on the bordered button calls vm.logout at once, with no confirmation
        // step.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(13.dp))
                .clickable { vm.logout() },
            shape = RoundedCornerShape(13.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, Cb.line),
        ) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                Text(text = "退出登录", color = Cb.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(14.dp))
        // The banner is drawn only while messageKind is not NONE; the spacers above and below it
        // stay either way, so a 24dp gap remains when it is hidden.
        if (vm.messageKind != MsgKind.NONE) {
            CbBanner(text = vm.message, kind = vm.messageKind)
        }
        Spacer(Modifier.height(10.dp))
        CbHint("Lornevel v1.0 · 账号体系与 AI 答疑（文字 / 拍照）已接入，模型只用免费档 agnes-2.5-flash")
        Spacer(Modifier.height(16.dp))
    }
}
