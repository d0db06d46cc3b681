/*
 * Starts MainActivity under Robolectric with native graphics and a fresh StubServer from StubRule,
 * runs its main looper for about a second, then draws the window's decor view into a bitmap and
 * writes it as a PNG whose absolute path is printed.
 */
package com.lornevel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric (its host here) against the stand-in servers and saves what
 * MainActivity shows. Not in the default test set: `mvn test -Dtest=Launcher`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @get:Rule val server = StubRule()

    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each pass runs the main-thread work queued so far and then sleeps 50 ms, giving
        // coroutines and server replies about one second to settle before the capture.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
