/*
 * Starts script tasks on V8 engines from one shared manager and stops them on request. execute
 * gives each call a new HandlerThread, whose looper drives the execution, and a listener quits
 * that thread once the execution succeeds or throws. stopAll force-stops the engines the manager
 * lists at that moment and returns how many there were, and stopAllAndToast shows that count to
 * the user.
 */
package engines

import android.os.HandlerThread
import android.widget.Toast
import app.engine.v8.V8ScriptEngine
import app.engine.v8.V8ScriptExecution
import appcontext.AppContext
import com.pridavo.lormerex.LormeRex
import com.pridavo.lormerex.engine.ScriptEngineManager
import com.pridavo.lormerex.execution.ScriptExecution
import com.pridavo.lormerex.execution.ScriptExecutionListener
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.script.JavaScriptSource

/** The app's script engines: JavaScript files run on the V8 engine, each on its own thread. */
object Engines {
    @JvmStatic
    val engineManager = ScriptEngineManager().apply {
        registerEngine(JavaScriptSource.ENGINE) {
            V8ScriptEngine(AppContext.get(), LormeRex.getInstance().globalConsole, emptyMap())
        }
    }

    @JvmStatic
    fun execute(task: ScriptExecutionTask): ScriptExecution {
        // The thread is started here because its looper is read on the next line.
        val thread = HandlerThread("ScriptThread").apply { start() }
        val execution = V8ScriptExecution(engineManager, thread.looper, task)
        execution.addScriptExecutionListener(object : ScriptExecutionListener {
            override fun onStart(execution: ScriptExecution) {}

            override fun onSuccess(execution: ScriptExecution, result: Any?) {
                thread.quitSafely()
            }

            override fun onException(execution: ScriptExecution, e: Throwable) {
                thread.quitSafely()
            }
        })
        execution.start()
        return execution
    }

    @JvmStatic
    fun stopAll(): Int {
        // The engines are copied to a list first, so the stops and the returned count cover the
        // same engines even if the manager's list changes while they are stopped.
        val engines = engineManager.engines.toList()
        engines.forEach { it.forceStop() }
        return engines.size
    }

    @JvmStatic
    fun stopAllAndToast() {
        val count = stopAll()
        Toast.makeText(AppContext.get(), "Stopped $count script(s)", Toast.LENGTH_SHORT).show()
    }
}
