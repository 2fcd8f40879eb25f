/*
 * Ends a V8 script run: destroys the engine, then reports finish when the error is null, otherwise
 * the error.
 */
package app.engine.v8

class V8ExecutionCallback(
    private val engine: V8ScriptEngine,
    private val execution: V8ScriptExecution
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        engine.destroy()
        if (error == null) {
            execution.notifyFinished()
        } else {
            execution.notifyError(error)
        }
    }
}
