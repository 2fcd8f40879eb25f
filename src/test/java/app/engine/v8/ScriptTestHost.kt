/*
 * A test helper that writes a main script and any extra files into a new temp directory, runs them
 * on the Robolectric main Looper, and records console output and listener events. start builds the
 * task and starts the execution. Nothing runs until the Looper is idled, so tests then drive it
 * with pumpUntil or pumpUntilEnded.
 */
package app.engine.v8

import android.os.Looper
import com.pridavo.lormerex.engine.ScriptEngineManager
import com.pridavo.lormerex.execution.ExecutionConfig
import com.pridavo.lormerex.execution.ScriptExecution
import com.pridavo.lormerex.execution.ScriptExecutionListener
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.runtime.api.Console
import com.pridavo.lormerex.script.JavaScriptFileSource
import com.pridavo.lormerex.script.JavaScriptSource
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs script files on V8 engines of its own manager and records what listeners and the console get. */
class ScriptTestHost {
    val logs = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<String>()
    var error: Throwable? = null

    val console = object : Console {
        override fun log(data: Any?, vararg options: Any?) { logs += "$data" }
        override fun info(data: Any?, vararg options: Any?) { logs += "$data" }
        override fun warn(data: Any?, vararg options: Any?) { logs += "$data" }
        // Error output gets an E: prefix so tests can tell it apart from other console output.
        override fun error(data: Any?, vararg options: Any?) { logs += "E:$data" }
    }

    val manager = ScriptEngineManager().apply {
        registerEngine(JavaScriptSource.ENGINE) { V8ScriptEngine(RuntimeEnvironment.getApplication(), console, emptyMap()) }
    }

    private val listener = object : ScriptExecutionListener {
        override fun onStart(execution: ScriptExecution) { events += "start" }
        override fun onSuccess(execution: ScriptExecution, result: Any?) { events += "success" }
        override fun onException(execution: ScriptExecution, e: Throwable) {
            events += "exception"
            error = e
        }
    }

    fun task(main: String, vararg files: Pair<String, String>): ScriptExecutionTask {
        val dir = Files.createTempDirectory("js").toFile()
        files.forEach { (name, text) -> File(dir, name).writeText(text) }
        // main.js is written after the extra files, so it replaces any extra file of the same
        // name.
        File(dir, "main.js").writeText(main)
        val config = ExecutionConfig().apply { workingDirectory = dir.path }
        return ScriptExecutionTask(JavaScriptFileSource(File(dir, "main.js")), listener, config)
    }

    fun start(main: String, vararg files: Pair<String, String>): V8ScriptExecution =
        V8ScriptExecution(manager, Looper.getMainLooper(), task(main, *files)).also { it.start() }

    /** Starts a script that only keeps a timer and pumps until it has started. */
    fun startRunning(): V8ScriptExecution =
        start("setInterval(function () {}, 100);").also { pumpUntil { events.isNotEmpty() } }

    fun pumpUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // The condition is checked before each idle, and after 20 seconds of wall time the
            // check fails with the events and logs recorded so far.
            check(System.currentTimeMillis() < deadline) { "timed out; events=$events logs=$logs" }
            // Each pass advances Robolectric's clock by 10 ms, which lets due timers and posted
            // messages on the main Looper run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /**
     * Two events mean start plus either success or exception.
     */
    fun pumpUntilEnded() = pumpUntil { events.size >= 2 }
}
