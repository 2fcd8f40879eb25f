/*
 * Robolectric tests that a running script engine can be stopped, and that native log calls are
 * written to its console. Each test starts a script through ScriptTestHost and then pumps until a
 * log line appears or the script ends.
 */
package app.engine.v8

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lormerex.autojspro.v8.util.NativeLogger
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class V8ScriptStopTest {
    private val host = ScriptTestHost()

    @Test
    fun forceStopEndsScriptWithTimer() {
        val execution = host.start("setInterval(function () { console.log('tick'); }, 100);")
        // The interval keeps the script alive, so waiting for the first tick means the engine is
        // running when it is stopped.
        host.pumpUntil { host.logs.contains("tick") }
        val engine = execution.engine!!
        engine.forceStop()
        host.pumpUntilEnded()
        // A forced stop is expected to end with success after start, not with an error event.
        assertEquals(listOf("start", "success"), host.events)
        assertTrue(engine.isDestroyed)
    }

    @Test
    fun nativeLoggerWritesToRunningEngineConsole() {
        val execution = host.startRunning()
        NativeLogger.log(4, "info line")
        NativeLogger.log(6, "error line")
        NativeLogger.log(6, "x/and/Paddle-Lite/lite/y")
        // Level 4 lines appear as given and level 6 lines get an E: prefix. The third, path-like
        // error line is expected to be dropped.
        assertEquals(listOf("info line", "E:error line"), host.logs)
        // The script has no other way to end, so it is stopped here.
        execution.engine!!.forceStop()
        host.pumpUntilEnded()
    }
}
