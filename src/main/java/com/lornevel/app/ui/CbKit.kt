/*
 * Defines one palette in Cb and builds every widget here from it, so screens get consistent colors
 * without reading MaterialTheme themselves. LornevelTheme maps the same palette into a Material
 * light scheme, so Material components inside it pick up the brand and surface colors too. The
 * widgets hold no state of their own. Callers own the values and callbacks, and disabled, loading
 * or cooldown looks come only from parameters.
 */
package com.lornevel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lornevel.app.MsgKind

/** 全应用配色 */
object Cb {
    val page = Color(0xFFF5F7FA)
    val ink = Color(0xFF1B2330)
    val muted = Color(0xFF6B7685)
    val card = Color(0xFFFFFFFF)
    val line = Color(0xFFE2E6EC)
    val brand = Color(0xFF2F6FEB)
    val brandSoft = Color(0xFFE8F0FE)
    /**
     * Strong tones pair with soft variants: CbBanner draws the strong color as text over the soft
     * one.
     */
    val ok = Color(0xFF1E8E4F)
    val okSoft = Color(0xFFE6F5EC)
    val err = Color(0xFFD0342C)
    val errSoft = Color(0xFFFDECEA)
    val py = Color(0xFF3776AB)
    val c = Color(0xFF7E57C2)
    val cpp = Color(0xFFE8710A)
}

@Composable
fun LornevelTheme(content: @Composable () -> Unit) {
    // Only these roles are overridden; every other role keeps lightColorScheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Cb.brand, onPrimary = Color.White, background = Cb.page, onBackground = Cb.ink,
            surface = Cb.card, onSurface = Cb.ink, outline = Cb.line, error = Cb.err,
        ),
        content = content,
    )
}

/** 品牌头：方块标志 + 名称 + 副标题 */
@Composable
fun CbBrand(subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The mark is a 44 dp rounded brand-colored square with a white letter centered by the
        // Box.
        Surface(shape = RoundedCornerShape(12.dp), color = Cb.brand, modifier = Modifier.size(44.dp)) {
            Box(contentAlignment = Alignment.Center) {
                Text("L", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text("Lornevel", color = Cb.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Cb.muted, fontSize = 12.5.sp)
        }
    }
}

@Composable
fun CbCard(content: @Composable ColumnScope.() -> Unit) {
    // Fills the width and pads by 18 dp. Content runs in ColumnScope, so children stack vertically
    // and can use Column modifiers such as weight.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        color = Cb.card, border = BorderStroke(1.dp, Cb.line)) {
        Column(Modifier.padding(18.dp), content = content)
    }
}

@Composable
fun CbDivider() = HorizontalDivider(color = Cb.line)

@Composable
fun CbHint(text: String) = Text(text, color = Cb.muted, fontSize = 12.sp, lineHeight = 18.sp)

@Composable
fun CbLink(text: String, onClick: () -> Unit) {
    // clip comes before clickable so the ripple follows the rounded corners, and padding after
    // clickable makes the padded area part of the touch target.
    Text(text, color = Cb.brand, fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 6.dp))
}

/** 提示条：空文字不显示；OK 绿、ERR 红、NONE 灰 */
@Composable
fun CbBanner(text: String, kind: MsgKind) {
    // Blank text renders nothing, so callers can always place the banner and hide it by clearing
    // the message.
    if (text.isBlank()) return
    val (fg, bg) = when (kind) {
        MsgKind.OK -> Cb.ok to Cb.okSoft
        MsgKind.ERR -> Cb.err to Cb.errSoft
        // NONE uses muted text on the page color, so a plain banner blends with the background.
        MsgKind.NONE -> Cb.muted to Cb.page
    }
    Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(10.dp), color = bg) {
        Text(text, color = fg, fontSize = 13.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp))
    }
}

/** 分段选择；selected = -1 时不选中任何一项 */
@Composable
fun CbSegmented(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        color = Cb.page, border = BorderStroke(1.dp, Cb.line)) {
        Row(Modifier.padding(3.dp)) {
            // Each segment takes weight 1f, so all labels get equal width whatever their length.
            labels.forEachIndexed { i, label ->
                val sel = i == selected
                Surface(
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(9.dp)).clickable { onSelect(i) },
                    shape = RoundedCornerShape(9.dp), color = if (sel) Cb.brand else Color.Transparent,
                ) {
                    Box(Modifier.padding(vertical = 9.dp), contentAlignment = Alignment.Center) {
                        Text(label, color = if (sel) Color.White else Cb.ink, fontSize = 13.5.sp,
                            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
            }
        }
    }
}

/** 带标题的输入框；obscure = true 时按密码隐藏 */
@Composable
fun CbField(
    label: String, value: String, onValueChange: (String) -> Unit,
    placeholder: String = "", keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next, obscure: Boolean = false, enabled: Boolean = true,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Cb.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 6.dp))
        // singleLine is always on, so the field never grows to several lines; enabled false greys
        // it and blocks input.
        OutlinedTextField(
            value = value, onValueChange = onValueChange, enabled = enabled, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Cb.ink, fontSize = 15.sp),
            placeholder = { Text(placeholder, color = Cb.muted.copy(alpha = 0.55f), fontSize = 14.sp) },
            visualTransformation = if (obscure) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Cb.card, unfocusedContainerColor = Cb.card,
                cursorColor = Cb.brand, focusedBorderColor = Cb.brand, unfocusedBorderColor = Cb.line,
            ),
        )
    }
}

/** 「获取验证码」；冷却中显示剩余秒数且不可点 */
@Composable
fun CbCodeButton(cooldown: Int, enabled: Boolean, onClick: () -> Unit) {
    // Taps work only when enabled and the cooldown has run out. For example, cooldown 42 shows 42
    // 秒 and ignores taps, while 0 shows the label again.
    val active = enabled && cooldown <= 0
    Surface(
        modifier = Modifier.height(56.dp).clip(RoundedCornerShape(12.dp))
            .clickable(enabled = active, onClick = onClick),
        shape = RoundedCornerShape(12.dp), color = if (active) Cb.brandSoft else Cb.page,
        border = BorderStroke(1.dp, if (active) Cb.brand.copy(alpha = 0.4f) else Cb.line),
    ) {
        Box(Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
            Text(if (cooldown > 0) "${cooldown} 秒" else "获取验证码",
                color = if (active) Cb.brand else Cb.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 主按钮；loading 时显示「请稍候…」且不可点 */
@Composable
fun CbButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) {
    // loading both blocks taps and swaps the label, so the button can't fire again while a request
    // is running.
    val active = enabled && !loading
    Surface(
        modifier = Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(13.dp))
            .clickable(enabled = active, onClick = onClick),
        shape = RoundedCornerShape(13.dp), color = if (active) Cb.brand else Cb.brand.copy(alpha = 0.4f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(if (loading) "请稍候…" else text, color = Color.White, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 功能行：标题 + 说明 + 状态标签；onClick 为 null 时不可点 */
@Composable
fun CbRow(title: String, sub: String, status: String, statusColor: Color, onClick: (() -> Unit)? = null) {
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .clickable(enabled = onClick != null) { onClick?.invoke() },
        shape = RoundedCornerShape(14.dp), color = Cb.card, border = BorderStroke(1.dp, Cb.line),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column whatever the status chip leaves, so long subtitles
            // wrap instead of pushing the chip off the row.
            Column(Modifier.weight(1f)) {
                Text(title, color = Cb.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text(sub, color = Cb.muted, fontSize = 12.sp, lineHeight = 17.sp)
            }
            Spacer(Modifier.width(10.dp))
            // The chip draws the status color at 12% alpha behind full-strength text, so one
            // argument sets both.
            Surface(shape = RoundedCornerShape(7.dp), color = statusColor.copy(alpha = 0.12f)) {
                Text(status, color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
            }
        }
    }
}
