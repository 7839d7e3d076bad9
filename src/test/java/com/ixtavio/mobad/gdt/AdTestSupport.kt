package com.ixtavio.mobad.gdt

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

/** Runs the main looper until [done] holds, while background downloads go on. */
fun waitFor(done: () -> Boolean) {
    // Gives up after 10 s.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out")
        // The pause lets background threads post their results before the next idle.
        Thread.sleep(10)
    }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Depth first, each group before its children.
 */
fun View.tree(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

/**
 * Matches the whole text exactly; throws when no view matches.
 */
fun View.text(text: String): TextView = all<TextView>().first { it.text == text }

/** A local server that answers every path with 404, so no creative can be fetched. */
fun notFoundServer(): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    // A length of -1 sends the headers with no body.
    createContext("/") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
    start()
}
