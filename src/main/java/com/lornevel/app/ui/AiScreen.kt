/*
 * Renders the AI question screen: a top bar, a scrolling conversation built from vm.items, and an
 * input area where a question image can be attached by camera or gallery before sending. Both
 * image sources come back through activity-result launchers, go through ImageUtil, and are handed
 * to vm.attachImage. Sending, removing the image and clearing memory are all delegated to the view
 * model. The camera path depends on shootNow storing the target file in shotFile before launching,
 * because the callback reads that same file back. AI replies go through AiRichText, which uses
 * splitFence to separate ``` code blocks from plain text.
 */
package com.lornevel.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lornevel.app.AiViewModel
import com.lornevel.app.ChatMsg
import com.lornevel.app.ImageUtil
import java.io.File

/**
 * AI 答疑页：文字提问，或拍照 / 相册附上题图后发送。
 * 对话区直接渲染 vm.items；顶部「清除记忆」清掉本机记下的对话。
 * 拍照时照片写入 cacheDir/shots，经 FileProvider 拿 Uri 交给系统相机，回调后再读回该文件。
 */
@Composable
fun AiScreen(mode: Int, onBack: () -> Unit, vm: AiViewModel = viewModel()) {
    // Captured by the gallery callback and by every shootNow call, which needs it for cacheDir and
    // the FileProvider authority.
    val ctx = LocalContext.current
    // 拍好的照片文件（拍照跳转前落盘，回调时据此读 Bitmap）
    val shotFile = rememberSaveable { mutableStateOf<File?>(null) }
    // Controls whether the clear-memory dialog is shown. It is held with remember rather than
    // rememberSaveable, so it returns to closed when the activity is recreated.
    val confirmClear = remember { mutableStateOf(false) }
    // Shared between the LazyColumn and the auto-scroll effect below, so that effect can move the
    // list it renders.
    val listState = rememberLazyListState()

    // 拍照：系统相机写入 shotFile 指向的 content uri，回调 true=拍成、false=取消/失败
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val f = shotFile.value
        // shotFile is saved with the activity's state, so a photo taken while the activity was
        // recreated is still found.
        if (ok && f != null) {
            // A null result from ImageUtil means nothing is attached. Otherwise the two halves of
            // the result become the two arguments of attachImage.
            val img = ImageUtil.fromFile(f)
            if (img != null) vm.attachImage(img.first, img.second)
        }
    }
    // 选相册
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // GetContent yields a null uri when the picker is cancelled, so only a real selection
            // reaches ImageUtil. As with the camera, a null result attaches nothing.
            val img = ImageUtil.fromUri(ctx, uri)
            if (img != null) vm.attachImage(img.first, img.second)
        }
    }

    // 模式 1 进页时，若无待发图且无历史对话，直接拉起相机
    LaunchedEffect(mode) {
        // Keyed on mode, so this runs on entry and when mode changes, not on every recomposition.
        // The guard stops the camera relaunching when an image is already waiting or a
        // conversation exists.
        if (mode == 1 && vm.pendingImage == null && vm.items.isEmpty()) {
            shootNow(ctx, takePicture, shotFile)
        }
    }
    // 新消息 / 思考中自动到底
    LaunchedEffect(vm.items.size, vm.busy, vm.error) {
        // Counts the message rows plus one trailing row for either the thinking bubble or the
        // error. For example, 3 messages while busy gives a total of 4, which scrolls to index 3,
        // the thinking row. runCatching keeps a failed scroll from escaping the effect.
        val total = vm.items.size + (if (vm.busy) 1 else if (vm.error.isNotBlank()) 1 else 0)
        if (total > 0) runCatching { listState.animateScrollToItem(total - 1) }
    }

    // Status and navigation bar padding keep the top bar and the send button clear of the system
    // bars.
    Column(
        modifier = Modifier.fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // —— 顶部栏 ——
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text("‹ 返回", color = Cb.muted, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onBack).padding(horizontal = 10.dp, vertical = 7.dp))
            // This spacer and the one after the title have equal weights, so the free width is
            // split evenly on both sides of the title.
            Spacer(Modifier.weight(1f))
            Text("AI 答疑", color = Cb.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // 有对话时才显示清除入口
            if (vm.items.isNotEmpty()) {
                // Tapping this only opens the confirmation dialog; memory is cleared from the
                // dialog's confirm button.
                Text("清除记忆", color = Cb.muted, fontSize = 12.5.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { confirmClear.value = true }
                        .padding(horizontal = 8.dp, vertical = 6.dp))
                Spacer(Modifier.width(8.dp))
            }
            Surface(shape = RoundedCornerShape(7.dp), color = Cb.okSoft) {
                Text("免费模型（联网）", color = Cb.ok, fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp))
            }
        }
        CbDivider()

        // —— 对话区 —— 渲染 vm.items
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The hint appears only with no messages and no request running, so it disappears as
            // soon as the first send makes vm.busy true.
            if (vm.items.isEmpty() && !vm.busy) {
                item(content = AiEmptyHintItem(mode))
            }
            // One row per index of vm.items, in list order.
            items(vm.items.size, itemContent = AiBubbleItem(vm))
            // The thinking row and the error row come after the messages, which is why the scroll
            // effect counts one extra row.
            if (vm.busy) item { AiThinking() }
            if (vm.error.isNotBlank()) {
                item(content = AiErrorItem(vm))
            }
        }

        // —— 输入区 —— 待发图片缩略条 + 拍照/相册 + 文本框 + 发送
        Surface(color = Cb.card) {
          Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
          ) {
            // 已拍待发的图片：缩略图 + 移除
            vm.pendingImage?.let { thumb ->
              Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                // The attached bitmap is shown at a fixed 70dp height as a preview of what will be
                // sent.
                Image(bitmap = thumb.asImageBitmap(), contentDescription = "待发送题图",
                    modifier = Modifier.height(70.dp).clip(RoundedCornerShape(10.dp)))
                Spacer(Modifier.width(10.dp))
                Text("题图已附上，发送后 AI 会先读题再解答",
                    color = Cb.muted, fontSize = 12.sp, lineHeight = 16.sp,
                    modifier = Modifier.weight(1f))
                // This removes only the pending image through vm.clearImage; the typed draft
                // stays.
                Text("移除", color = Cb.err, fontSize = 12.5.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { vm.clearImage() }.padding(6.dp))
              }
              Spacer(Modifier.height(10.dp))
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Each tap calls shootNow again, which creates a new target file rather than
                // reusing the previous shot.
                CbChip("拍照", Cb.brand) { shootNow(ctx, takePicture, shotFile) }
                CbChip("相册", Cb.muted) { pickPhoto.launch("image/*") }
                Spacer(Modifier.weight(1f))
                Text("只走免费模型 agnes-2.5-flash", color = Cb.muted, fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.CenterVertically))
            }
            Spacer(Modifier.height(10.dp))
            // Two-way binding: the field shows vm.draft and writes every edit straight back to it.
            OutlinedTextField(
                value = vm.draft,
                onValueChange = { vm.draft = it },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 5,
                textStyle = TextStyle(color = Cb.ink, fontSize = 15.sp),
                placeholder = { Text("输入题目或问题", color = Cb.muted, fontSize = 14.sp) },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Cb.card,
                    unfocusedContainerColor = Cb.card,
                    cursorColor = Cb.brand,
                    focusedBorderColor = Cb.brand,
                    unfocusedBorderColor = Cb.line
                )
            )
            Spacer(Modifier.height(10.dp))
            // Sending needs no request in flight and either non-blank text or a pending image, so
            // an image alone is enough. The loading flag mirrors vm.busy.
            CbButton("发送", onClick = { vm.send() },
                enabled = !vm.busy && (vm.draft.isNotBlank() || vm.pendingImage != null),
                loading = vm.busy)
          }
        }
    }

    // Confirming calls vm.clearMemory and then closes the dialog. Outside taps and the cancel
    // button only close it. The body shows vm.memoryCount so the user sees how many entries will
    // be deleted.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = {
                TextButton(onClick = { vm.clearMemory(); confirmClear.value = false }) { Text("清除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear.value = false }) { Text("取消") }
            },
            title = { Text("清除这一整个对话的记忆？") },
            text = { Text(
                "将删掉本机记下的 ${vm.memoryCount} 条对话，" +
                "之后 AI 不会再记得你之前问过的题。\n" +
                "闯关进度和账号资料不受影响。",
                color = Cb.muted, fontSize = 13.5.sp, lineHeight = 19.sp) },
            containerColor = Cb.card
        )
    }
}

/** 写入 cacheDir/shots 的目标文件 → FileProvider Uri → 拉起系统相机 */
private fun shootNow(
    ctx: Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    shotFile: androidx.compose.runtime.MutableState<File?>
) {
    // mkdirs creates the folder on first use; its result is ignored because the folder may already
    // exist. apply returns the directory itself.
    val dir = File(ctx.cacheDir, "shots").apply { mkdirs() }
    // The millisecond timestamp gives each shot its own file name, e.g. q_1700000000000.jpg.
    val f = File(dir, "q_${System.currentTimeMillis()}.jpg")
    // This must be set before launching, since the result callback reads shotFile to find the
    // photo the camera wrote.
    shotFile.value = f
    // authority = <包名>.fileprovider
    val uri: Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    // The camera writes to the content uri, and the launcher's callback later receives true on
    // success.
    launcher.launch(uri)
}

@Composable
private fun CbChip(text: String, color: Color, onClick: () -> Unit) {
    // A single colour drives the chip: full strength for the text, 10% alpha for the fill and 30%
    // for the border.
    Surface(modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp), color = color.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.3f))) {
        Text(text, color = color, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
    }
}

/** 空会话时的使用说明；模式 0 额外给一个提问示例 */
@Composable
internal fun AiEmptyHint(mode: Int) {
    // Shown as the list's only row while the conversation is empty and idle.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = Cb.card, border = BorderStroke(1.dp, Cb.line)) {
        Column(modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("怎么用", color = Cb.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "· 文字提问：把题目、报错信息或你写的代码直接打进来。\n" +
                "· 拍照答疑：点「拍照」把题目拍清楚，AI 先读题再给思路和答案。\n" +
                "· 照片拍正、光线足、题目完整，识别会准很多。\n" +
                "· 记忆：对话会留在本机，下次进来接着问；" +
                "右上角「清除记忆」可一次清掉。",
                color = Cb.muted, fontSize = 12.5.sp, lineHeight = 19.sp)
            // Only mode 0 adds the sample question; other modes show just the usage notes.
            if (mode == 0) {
                Spacer(Modifier.height(10.dp))
                Text("例：Python 里 list 和 tuple 有什么区别？", color = Cb.brand, fontSize = 12.sp)
            }
        }
    }
}

/** 「思考中」占位气泡 */
@Composable
private fun AiThinking() {
    // Placeholder row shown after the messages while vm.busy is true.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Surface(shape = RoundedCornerShape(14.dp), color = Cb.card,
            border = BorderStroke(1.dp, Cb.line)) {
            Text("AI 正在思考…", color = Cb.muted, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
        }
    }
}

/** 单条气泡 */
@Composable
internal fun AiBubble(msg: ChatMsg) {
    // fromUser decides alignment, width, colours, label and whether the text is rich-rendered.
    val mine = msg.fromUser
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        // User bubbles take 88% of the width and sit at the end; AI bubbles take the full width
        // and have a border.
        Surface(
            modifier = Modifier.fillMaxWidth(if (mine) 0.88f else 1.0f),
            shape = RoundedCornerShape(14.dp),
            color = if (mine) Cb.brandSoft else Cb.card,
            border = if (mine) null else BorderStroke(1.dp, Cb.line)
        ) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(if (mine) "我" else "AI", color = if (mine) Cb.brand else Cb.muted,
                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // Blank text is skipped, so a message that is only an image shows just its label
                // and the image marker.
                if (msg.text.isNotBlank()) {
                    // 我的消息原文；AI 正文拆出代码块用等宽 + 可复制，解释文字仍换行展示
                    if (mine) {
                        Text(msg.text, color = Cb.ink, fontSize = 14.sp, lineHeight = 21.sp)
                    } else {
                        AiRichText(msg.text)
                    }
                }
                // 带了题图时只标注，不回显图片本体
                if (!msg.imageBase64.isNullOrBlank()) {
                    // Only the presence of imageBase64 is checked; the image itself is not decoded
                    // or shown here.
                    Spacer(Modifier.height(6.dp))
                    Text("（含题图）", color = Cb.muted, fontSize = 11.5.sp)
                }
            }
        }
    }
}

/**
 * AI 正文渲染：把 ``` 代码块单拎出来用等宽字体 + 右上「复制」按钮，其余行文字正常换行。
 */
@Composable
private fun AiRichText(src: String) {
    // Read once per composition and used by every copy button in this message.
    val clip = androidx.compose.ui.platform.LocalClipboardManager.current
    // Keyed on src, so the text is split again only when it changes, not on every recomposition.
    val parts = remember(src) { splitFence(src) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        // A null code marks a plain-text segment; a non-null code is the body of a fenced block.
        for ((plain, code) in parts) {
            if (code == null) {
                // Blank text segments are dropped and the rest are trimmed, so the blank lines
                // around fences add no extra space.
                if (plain.isNotBlank()) {
                    Text(plain.trim(), color = Cb.ink, fontSize = 14.sp, lineHeight = 21.sp)
                }
            } else {
                // 深色代码框 + 复制钮
                Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFF0F1620)) {
                    Column(modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start) {
                            Text("code", color = Color(0xFF8B98A5), fontSize = 10.5.sp)
                            Spacer(Modifier.weight(1f))
                            // Copies exactly the code string that splitFence produced, without the
                            // fence markers or language tag.
                            Text("复制", color = Color(0xFF9DB2C8), fontSize = 11.sp,
                                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                    .clickable { clip.setText(androidx.compose.ui.text.AnnotatedString(code)) }
                                    .padding(horizontal = 6.dp, vertical = 3.dp))
                        }
                        Text(code, color = Color(0xFFE6EDF3), fontSize = 12.5.sp,
                            fontFamily = FontFamily.Monospace, lineHeight = 18.sp,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 12.dp))
                    }
                }
            }
        }
    }
}

/** 把 markdown 文本按 ``` 围栏拆成 (普通文字, 代码|null) 片段。围栏内为代码，围栏外为文字。*/
private fun splitFence(src: String): List<Pair<String, String?>> {
    val out = ArrayList<Pair<String, String?>>()
    // Matches an opening or closing ``` plus an optional language tag and newline, so a line like
    // "```kotlin" followed by a newline is removed whole.
    val fence = Regex("```[a-zA-Z0-9+#-]*\\n?")
    // Line endings are normalized first so the optional newline in the regex and the trimEnd on
    // '\n' also work for CRLF text.
    var rest = src.replace("\r\n", "\n")
    while (true) {
        // The loop stops once no fence remains in the text still to be split.
        val m = fence.find(rest) ?: break
        val before = rest.substring(0, m.range.first)
        if (before.isNotBlank()) out.add(before to null)   // 围栏前文字
        // The closing fence is searched as a plain ``` in the text after the opening match.
        val after = rest.substring(m.range.last + 1)
        val end = after.indexOf("```")
        // An unclosed fence keeps everything after it as plain text. rest is emptied so the tail
        // check below adds nothing more.
        if (end < 0) { out.add(after to null); rest = ""; break }
        // For example, "Hi\n```py\nx=1\n```\nBye" yields ("Hi\n", null), then ("", "x=1") here,
        // and finally ("\nBye", null) as the tail.
        out.add("" to after.substring(0, end).trimEnd('\n'))  // 代码块
        // Skips the three closing backticks and goes on scanning the remainder.
        rest = after.substring(end + 3)
    }
    if (rest.isNotBlank()) out.add(rest to null)             // 尾部文字
    // Empty or all-blank input leaves out empty, so the original text is returned as one plain
    // segment and the list is never empty.
    if (out.isEmpty()) out.add(src to null)
    return out
}
