/*
 * Stores the node runtime's process and require on the PlutoJS instance, then tells the engine the
 * runtime was created. It then sets the engine on the global object, boots, and only after that
 * reports the runtime ready.
 */
package noderuntime

import app.engine.v8.V8ScriptEngine
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object

/** Runs when the node runtime has made `process` and `require`, before the main module. */
class NodeStartCallback(
    private val engine: V8ScriptEngine,
    private val js: PlutoJS,
    private val runtime: NodeRuntime
) : (V8Object, V8Function) -> Unit {
    override fun invoke(process: V8Object, require: V8Function) {
        js.process = process
        js.requireFunction = require
        engine.onRuntimeCreated(js, runtime, process, require)
        js.lormeRexGlobal.engine = engine
        js.boot()
        engine.onRuntimeReady(js, runtime, process, require)
    }
}
