/*
 * Provides shared Robolectric test helpers. StubRule gives each test its own StubServer and a
 * matching lornevel.api property, and stops the server afterwards. waitFor and await both poll a
 * condition and idle the paused main looper between checks, so work posted to the main thread
 * keeps moving while the test thread waits. Both give up after 10 seconds.
 */
package com.lornevel.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.lornevel.stubs.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs the stand-in server for one test and points the app's `lornevel.api` setting at it. Also
 * drops lifecycle's cached AndroidViewModelFactory, which would otherwise hand the view models of
 * every later test the first test's Application (and so its stored session and chat memory).
 */
class StubRule : ExternalResource() {
    lateinit var stub: StubServer
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        stub = StubServer.start()
        // This is set only after start(), so the URL carries the port that was actually bound when
        // port 0 was requested.
        System.setProperty("lornevel.api", stub.url)
    }
    override fun after() = stub.stop()
}

/** Lets view-model coroutines resume on the paused main looper until [done] holds. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // done() is tested before the deadline, so a condition that already holds returns at once;
        // past 10 s, check throws IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Waits, letting the main looper run, until some node shows [text]. */
fun ComposeTestRule.await(text: String) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    // With substring = true, a node matches when its text merely contains the given fragment;
    // waitUntil throws ComposeTimeoutException if none does within 10 s.
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
