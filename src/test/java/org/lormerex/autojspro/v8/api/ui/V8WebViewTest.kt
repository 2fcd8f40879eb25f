/*
 * Checks that V8WebView takes its engine from PlutoJS.currentInstance at construction and that
 * calls from the page's "$events" interface reach the view's callbacks. Unflagged events give the
 * page null and reach webViewEventCallback only after the host is pumped. Events marked in
 * eventSyncFlags return the sync callback's result directly.
 */
package org.lormerex.autojspro.v8.api.ui

import app.engine.v8.ScriptTestHost
import app.engine.v8.V8ScriptEngine
import com.pridavo.event.CoroutineSyncEventHost
import com.pridavo.lormerex.core.console.GlobalConsole
import com.pridavo.widget.EventWebView
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.util.V8Promise
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class V8WebViewTest {
    private val host = ScriptTestHost()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pageEventsReachTheScriptCallbacks() {
        PlutoJS.currentInstance.remove()
        // Without a current PlutoJS instance the constructor throws NullPointerException, so the
        // test sets one only around construction.
        assertThrows(NullPointerException::class.java) { V8WebView(app) }
        val execution = host.startRunning()
        val js = (execution.engine as V8ScriptEngine).plutoJs!!
        PlutoJS.currentInstance.set(js)
        val view = V8WebView(app)
        PlutoJS.currentInstance.remove()
        assertTrue(view.settings.javaScriptEnabled)
        assertNull(runBlocking { withTimeout(1000) { EventWebView.LORMEREX_SDK_JS.await() } })
        // escapeToStr wraps the text in single quotes and escapes the inner ones: it's becomes
        // 'it\'s'.
        assertEquals("'it\\'s'", view.escapeToStr("it's"))
        val promise = view.newPromise() as V8Promise
        // Reads the private runtime field by reflection to prove the promise uses the engine's
        // runtime.
        assertSame(js.runtime, V8Promise::class.java.getDeclaredField("runtime").apply { isAccessible = true }.get(promise))

        val events = ArrayList<String>()
        view.webViewEventCallback = object : EventWebView.WebViewEventCallback {
            override fun onWebViewEvent(event: CoroutineSyncEventHost.Event) { events.add(event.name + event.arguments.toList()) }
        }
        view.syncWebViewEventCallback = object : EventWebView.SyncWebViewEventCallback {
            override fun onSyncWebViewEvent(event: CoroutineSyncEventHost.Event) {
                if (event.name == "fail") throw IllegalStateException("listener failed")
                event.result = "answer to ${event.arguments[0]}"
            }
        }
        view.eventHost.eventSyncFlags["ask"] = true
        view.eventHost.eventSyncFlags["fail"] = true
        val page = shadowOf(view).getJavascriptInterface("\$events") as EventWebView.EventInterface
        // Arguments arrive parsed from the JSON array, so [1, "a", null] lists as 1, a, null.
        assertNull(page.emit("clicked", "[1, \"a\", null]"))
        host.pumpUntil { events.isNotEmpty() }
        assertEquals(listOf("clicked[1, a, null]"), events)
        assertEquals("answer to 42", page.emit("ask", "[42]"))
        // A throwing sync listener gives the page null, and its message is written to the global
        // console log file.
        assertNull(page.emit("fail", "[]"))
        assertTrue(File(GlobalConsole.getLogFilePath()).readText().contains("listener failed"))

        execution.engine!!.forceStop()
        host.pumpUntilEnded()
    }
}
