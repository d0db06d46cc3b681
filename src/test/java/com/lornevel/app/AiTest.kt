/*
 * Robolectric tests of the AI question flow. They drive MainActivity through the camera and
 * gallery pickers and call AiViewModel directly, against the stub from StubRule. Native graphics
 * mode lets Bitmap really compress and decode JPEG bytes, and the tall screen qualifier keeps
 * controls on screen. The reply texts asserted here come from the stub.
 */
package com.lornevel.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp")
class AiTest {
    @get:Rule val server = StubRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * A 64x48 JPEG, so assertions can look for those dimensions in the reply.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Writes a photo where the activity's pending camera request asks for it. */
    private fun shoot(a: Activity): IntentForResult = shadowOf(a).nextStartedActivityForResult.also {
        // Fails unless the pending request is a camera capture. The returned request is reused
        // later for its requestCode and output URI.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.intent.action)
        a.contentResolver.openOutputStream(shotUri(it))!!.use { out -> out.write(jpeg()) }
    }

    private fun shotUri(request: IntentForResult): Uri =
        request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!

    @Test fun photoQuestionThroughCameraAndGallery() {
        // A far-future expiry on the stored session lets launch open home without signing in.
        SessionStore(app).write(StoredSession("tok", "", Long.MAX_VALUE, "ann@b.co", "Ann"))
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("AI 答疑 · 拍照答疑").performClick()
        compose.waitForIdle()
        // receiveResult returns RESULT_OK for that camera intent; the photo is already at the
        // output URI, so the empty Intent carries nothing.
        shadowOf(first.get()).receiveResult(shoot(first.get()).intent, Activity.RESULT_OK, Intent())
        compose.onNodeWithContentDescription("待发送题图").assertExists()
        compose.onNodeWithText("移除").performClick()
        compose.onNodeWithContentDescription("待发送题图").assertDoesNotExist()

        // The process dies while the camera is open; the new activity still gets the photo.
        compose.onNodeWithText("拍照").performClick()
        compose.waitForIdle()
        val camera = shoot(first.get())
        val saved = Bundle()
        first.pause().stop().saveInstanceState(saved).destroy()
        val second = Robolectric.buildActivity(MainActivity::class.java)
            .create(saved).start().restoreInstanceState(saved)
        // The result reaches the second activity by the first request's requestCode, after
        // restoreInstanceState and before resume. The image can only show if the pending output
        // URI came back from the saved bundle.
        shadowOf(second.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, Intent())
        second.postCreate(saved).resume().visible()
        compose.onNodeWithContentDescription("待发送题图").assertExists()
        compose.onNodeWithText("移除").performClick()

        compose.onNodeWithText("相册").performClick()
        compose.waitForIdle()
        // The gallery result hands back the earlier camera file's URI as data, so the same 64x48
        // JPEG is read through the content-resolver path.
        shadowOf(second.get()).receiveResult(shadowOf(second.get()).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(shotUri(camera)))
        compose.onNodeWithText("发送").performClick()
        // Waits for the reply that names the image size; the user turn then shows its image
        // marker.
        compose.await("题图 64x48")
        compose.onNodeWithText("（含题图）").assertExists()
        second.pause().stop().destroy()
    }

    @Test fun failedRequestShowsItsErrorAndKeepsTheQuestion() {
        // With the stub stopped the request fails. The test expects a non-blank error and the
        // question kept as the only item.
        server.stub.stop()
        val vm = AiViewModel(app)
        vm.draft = "hi"
        vm.send()
        waitFor { !vm.busy }
        assertTrue(vm.error.isNotBlank())
        assertEquals(listOf("hi"), vm.items.map { it.text })
    }

    @Test fun memoryKeepsTwentySendsEightAndClears() {
        val vm = AiViewModel(app)
        repeat(10) {
            vm.draft = "q$it"
            vm.send()
            waitFor { !vm.busy }
        }
        vm.attachImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
            Base64.encodeToString(jpeg(), Base64.NO_WRAP))
        // Ten text sends have left twenty items. This send adds two more, and the reply shows that
        // the request carried only eight messages.
        vm.send()
        waitFor { !vm.busy }
        assertEquals("收到 8 条消息。题图 64x48。", vm.items.last().text)

        // A fresh view model reads the stored memory: the last twenty of twenty-two items. q0 and
        // its reply are gone, q1 comes first, and index 18 is the image turn saved as [题图].
        val restored = AiViewModel(app).items
        assertEquals(20, restored.size)
        assertEquals("q1", restored.first().text)
        assertEquals("[题图]", restored[18].text)
        // A new view model starting empty shows that clearMemory also wipes the stored copy.
        vm.clearMemory()
        assertTrue(AiViewModel(app).items.isEmpty())
    }
}
