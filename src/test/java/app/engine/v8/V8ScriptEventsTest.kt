/*
 * Checks that events reach a script's process listeners by three routes, each logging its decoded
 * arguments in order. The routes are the engine's JSON emit, a Broadcast, and an emit from a Rhino
 * engine through EngineWrapper. The test also checks that the blocking wait and the coroutine wait
 * for an execution's engine both return the same engine.
 */
package app.engine.v8

import com.pridavo.lormerex.core.boardcast.Broadcast
import com.pridavo.lormerex.engine.RhinoJavaScriptEngine
import com.pridavo.lormerex.engine.ScriptEngine
import com.pridavo.lormerex.execution.ScriptExecutionKt
import com.pridavo.lormerex.runtime.api.EngineWrapper
import com.pridavo.lormerex.runtime.api.ScriptExecutionWrapper
import com.pridavo.lormerex.script.JavaScriptSource
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class V8ScriptEventsTest {
    private val host = ScriptTestHost()

    @Test
    fun eventsReachProcessListeners() {
        // The interval keeps the script alive until the third ping, whose stop argument clears the
        // interval and lets the execution succeed.
        val execution = host.start(
            """
            var timer = setInterval(function () {}, 1000);
            process.on('ping', function (a, b) {
                console.log('ping ' + JSON.stringify(a) + ' ' + b);
                if (b === 'stop') clearInterval(timer);
            });
            """.trimIndent()
        )
        val pool = Executors.newFixedThreadPool(3)
        val rhino = RhinoJavaScriptEngine(host.console)
        // Both waits run on pool threads because they block until the engine exists, and the
        // engine only appears once this thread pumps the main Looper.
        val waited = pool.submit<ScriptEngine<*>> {
            ScriptExecutionWrapper(rhino, execution).waitForEngineReady()
            execution.engine
        }
        val awaited = pool.submit<ScriptEngine<*>> {
            runBlocking { suspendCoroutineUninterceptedOrReturn { ScriptExecutionKt.getEngineAsync(execution, it) } }
        }
        host.pumpUntil { host.events.isNotEmpty() }
        val engine = execution.engine as V8ScriptEngine
        assertSame(engine, waited.get(20, TimeUnit.SECONDS))
        assertSame(engine, awaited.get(20, TimeUnit.SECONDS))

        // The arguments are JSON texts that decode to the object {x:1} and the string json.
        engine.emitJson("ping", arrayOf("{\"x\":1}", "\"json\""))
        Broadcast.send("ping", mapOf("x" to 2), "broadcast")
        // Rhino's current Context is per thread, so init, the evaluation and destroy all run
        // together on one pool thread.
        pool.submit {
            rhino.init()
            val map = Context.getCurrentContext().evaluateString(rhino.scriptable, "({x: 3})", "m", 1, null)
            EngineWrapper<JavaScriptSource>(rhino, engine).emit("ping", map, "stop")
            rhino.destroy()
        }.get()
        host.pumpUntilEnded()

        assertEquals(listOf("start", "success"), host.events)
        assertEquals(
            listOf("ping {\"x\":1} json", "ping {\"x\":2} broadcast", "ping {\"x\":3} stop"),
            host.logs.filter { it.startsWith("ping") }
        )
        pool.shutdown()
    }
}
