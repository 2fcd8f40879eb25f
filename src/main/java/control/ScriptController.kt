package control

import kotlinx.coroutines.flow.StateFlow

/** Runs and kills one script and reports its state. */
interface ScriptController {
    val state: StateFlow<ExecutionState>
    val source: Any
    fun run()
    fun kill()
}
