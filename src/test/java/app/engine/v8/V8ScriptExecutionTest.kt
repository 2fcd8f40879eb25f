/*
 * Runs whole scripts to the end and checks the listener events, the console output, and that the
 * engine is destroyed afterward. The cases are a file using a timer, promises and a required
 * module; a thrown error; a syntax error; and a manager with no engine registered.
 */
package app.engine.v8

import android.os.Looper
import com.pridavo.lormerex.engine.ScriptEngineManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class V8ScriptExecutionTest {
    private val host = ScriptTestHost()

    @Test
    fun runsFileWithTimerPromiseAndModule() {
        val execution = host.start(
            """
            console.log('hello');
            var mod = require('./mod');
            new Promise(function (resolve) { setTimeout(resolve, 50); })
                .then(function () { return Promise.resolve(mod.value); })
                .then(function (v) { console.log('got ' + v); });
            """.trimIndent(),
            "mod.js" to "module.exports = { value: 42 };"
        )
        host.pumpUntilEnded()
        assertEquals(listOf("start", "success"), host.events)
        assertTrue(host.logs.toString(), host.logs.containsAll(listOf("hello", "got 42")))
        assertTrue(execution.engine!!.isDestroyed)
    }

    @Test
    fun scriptErrorsReachListener() {
        for ((script, expected) in listOf("throw new Error('boom');" to "boom", "var = ;" to "SyntaxError")) {
            // Each case gets a fresh host, so its events and error start empty.
            val host = ScriptTestHost()
            val execution = host.start(script)
            host.pumpUntilEnded()
            assertEquals(listOf("start", "exception"), host.events)
            assertTrue(host.error.toString(), host.error!!.message!!.contains(expected))
            assertTrue(execution.engine!!.isDestroyed)
        }
    }

    @Test
    fun engineFailureReachesListener() {
        V8ScriptExecution(ScriptEngineManager(), Looper.getMainLooper(), host.task("")).start()
        shadowOf(Looper.getMainLooper()).idle()
        // Only exception is recorded, because with no engine for the source the start event is
        // never reported.
        assertEquals(listOf("exception"), host.events)
    }
}
