/*
 * Wraps a `ScriptEngine` and forwards every `ScriptEngine` call to it unchanged, adding `emit` for
 * JavaScript engines. A separate Rhino engine supplies the scope used to turn `emit` arguments
 * into JSON. `emit` rejects non-JavaScript engines, hands arguments directly to a Rhino engine,
 * and otherwise sends each argument as JSON text through `emitJson`.
 */
package com.pridavo.lormerex.runtime.api

import com.pridavo.lormerex.engine.JavaScriptEngine
import com.pridavo.lormerex.engine.RhinoJavaScriptEngine
import com.pridavo.lormerex.engine.ScriptEngine
import com.pridavo.lormerex.script.ScriptSource
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON

class EngineWrapper<S : ScriptSource>(private val myEngine: RhinoJavaScriptEngine, private val engine: ScriptEngine<S>) :
    ScriptEngine<S> {


    override fun execute(scriptSource: S): Any? {
        return engine.execute(scriptSource)
    }

    override fun cwd(): String {
        return engine.cwd()
    }

    override fun destroy() {
        engine.destroy()
    }

    override fun forceStop() {
        engine.forceStop()
    }

    fun emit(eventName: String, vararg args: Any?) {
        // The check runs before the Rhino branch, so a non-JavaScript engine fails with
        // `UnsupportedOperationException` and nothing is emitted.
        if (engine !is JavaScriptEngine) {
            throw UnsupportedOperationException("emit() is not supporeted for engine type: " + engine.javaClass)
        }
        if (engine is RhinoJavaScriptEngine)
            return engine.emit(eventName, *args)
        // Other engines receive the arguments serialized as JSON strings
        else engine.emitJson(eventName, *(args.map {
            // This relies on a Rhino Context being current on the calling thread. The null
            // replacer keeps every value, and 2 indents nested output by two spaces, so the
            // arguments `1` and `"a"` arrive as the strings `1` and `"a"` with quotes.
            NativeJSON.stringify(
                Context.getCurrentContext(),
                myEngine.scriptable,
                it,
                null,
                2
            ).toString()
        }).toTypedArray())
    }

    override fun getId(): Int {
        return engine.id
    }

    override fun getSource(): S {
        return engine.source
    }

    override fun getTag(key: String): Any? {
        return engine.getTag(key)
    }

    override fun getThread(): Thread? {
        return engine.getThread()
    }

    override fun getUncaughtException(): Throwable? {
        return engine.uncaughtException
    }

    override fun init() {
        engine.init()
    }

    override fun isDestroyed(): Boolean {
        return engine.isDestroyed
    }

    override fun put(name: String, value: Any?) {
        engine.put(name, value)
    }

    /**
     * The id is stored only on the wrapped engine, so `getId` on either object returns the same
     * value.
     */
    override fun setId(id: Int) {
        engine.id = id
    }

    override fun setOnDestroyListener(onDestroyListener: ScriptEngine.OnDestroyListener) {
        engine.setOnDestroyListener(onDestroyListener)
    }

    override fun setTag(key: String, value: Any?) {
        engine.setTag(key, value)
    }

    override fun uncaughtException(e: Throwable) {
        engine.uncaughtException(e)
    }

    override fun toString(): String {
        return engine.toString()
    }
}
