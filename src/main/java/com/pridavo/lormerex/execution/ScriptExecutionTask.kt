/*
 * Bundles what one run needs: the source, an optional listener told of start, success or
 * exception, and an ExecutionConfig whose mutable settings start at the defaults shown.
 */
package com.pridavo.lormerex.execution

import com.pridavo.lormerex.project.ProjectConfig
import com.pridavo.lormerex.script.ScriptSource

class ScriptExecutionTask(
    val source: ScriptSource,
    val listener: ScriptExecutionListener?,
    val config: ExecutionConfig
)

interface ScriptExecutionListener {
    fun onStart(execution: ScriptExecution)
    fun onSuccess(execution: ScriptExecution, result: Any?)
    fun onException(execution: ScriptExecution, e: Throwable)
}

class ExecutionConfig {
    var workingDirectory: String? = null
    var path: List<String> = emptyList()
    var debug = false
    var waitingForDebugger = false
    var uiScriptActivity: Class<*>? = null
    var intentFlags = 0
    var projectConfig: ProjectConfig? = null
}
