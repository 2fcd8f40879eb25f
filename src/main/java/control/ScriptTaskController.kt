/*
 * run launches a new execution and registers this controller as its listener. The callbacks move
 * state from STOPPED to RUNNING, then to STOPPED on success or FAILED on exception. kill
 * force-stops the engine of the latest execution.
 */
package control

import android.content.Context
import com.pridavo.lormerex.engine.ScriptEngineManager
import com.pridavo.lormerex.execution.ScriptExecution
import com.pridavo.lormerex.execution.ScriptExecutionListener
import com.pridavo.lormerex.execution.ScriptExecutionTask
import kotlinx.coroutines.flow.MutableStateFlow
import org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity

/**
 * The app's controller of one script task: each run starts the task through [engineManager] as the app's
 * start does, and the state follows that execution.
 */
class ScriptTaskController(
    private val context: Context,
    private val task: ScriptExecutionTask,
    private val engineManager: ScriptEngineManager
) : ScriptController, ScriptExecutionListener {
    override val state = MutableStateFlow(ExecutionState.STOPPED)
    override val source: Any
        get() = task.source
    /**
     * Holds only the latest run; calling run again replaces it, so kill reaches only that one.
     */
    private var execution: ScriptExecution? = null

    override fun run() {
        execution = V8ScriptExecuteActivity.LaunchTask(context, task, engineManager).also {
            it.addScriptExecutionListener(this)
            it.start()
        }
    }

    override fun kill() {
        // Does nothing before the first run or while the execution has no engine.
        execution?.engine?.forceStop()
    }

    override fun onStart(execution: ScriptExecution) {
        state.value = ExecutionState.RUNNING
    }

    override fun onSuccess(execution: ScriptExecution, result: Any?) {
        state.value = ExecutionState.STOPPED
    }

    override fun onException(execution: ScriptExecution, e: Throwable) {
        state.value = ExecutionState.FAILED
    }
}
