/*
 * Drives one V8 script run on a given looper's thread. start posts engine creation there.
 * runScript tags and initializes the engine, then starts the script with an EventLoopRunner
 * wrapping V8ExecutionCallback, which later destroys the engine and reports finish or error. The
 * notify methods are open hooks over the base class notifications.
 */
package app.engine.v8

import android.os.Handler
import android.os.Looper

import com.pridavo.lormerex.engine.ScriptEngine
import com.pridavo.lormerex.engine.ScriptEngineManager
import com.pridavo.lormerex.execution.ScriptExecution
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.script.JavaScriptSource

open class V8ScriptExecution(
    private val engineManager: ScriptEngineManager,
    private val looper: Looper,
    task: ScriptExecutionTask
) : ScriptExecution.AbstractScriptExecution(task) {
    companion object {
        const val NO_FLAGS = 0
    }

    /**
     * Null until the posted block has created the engine, so getEngine returns null before then.
     */
    private var engine: ScriptEngine<*>? = null

    final override fun start() {
        // Engine creation and the script run happen on the given looper's thread, which becomes
        // the V8 thread. A failure to create, init or start the engine is reported as an error.
        Handler(looper).post {
            try {
                // An engine of any other type fails this cast and is reported through notifyError.
                val scriptEngine = engineManager.createEngineOfSourceOrThrow(source) as V8ScriptEngine
                engine = scriptEngine
                notifyEngineReady(scriptEngine)
                runScript(scriptEngine)
            } catch (e: Throwable) {
                notifyError(e)
            }
        }
    }

    final override fun getEngine(): ScriptEngine<*>? = engine

    fun runScript(scriptEngine: V8ScriptEngine) {
        // Tags must be set before startNodeScript, which reads execution.config for debug mode;
        // execute_path is read once the runtime is ready.
        scriptEngine.setTag("execute_path", config.workingDirectory)
        scriptEngine.setTag("env_path", config.path)
        scriptEngine.setTag("execution.config", config)
        scriptEngine.init()
        scriptEngine.setTag("source", getSource())
        (source as JavaScriptSource).let { source ->
            val callback = V8ExecutionCallback(scriptEngine, this)
            scriptEngine.startNodeScript(source, EventLoopRunner(looper, callback))
        }
        notifyStarted()
    }

    open fun notifyError(e: Throwable) {
        notifyException(e)
    }

    open fun notifyStarted() {
        notifyStart()
    }

    open fun notifyFinished() {
        this.notifySuccess(Unit)
    }
}
