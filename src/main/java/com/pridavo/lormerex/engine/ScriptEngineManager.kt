/*
 * registerEngine must be called for a name before createEngineOfSourceOrThrow can make an engine
 * for a source with that engine name. Each engine made here gets the next id and stays in engines
 * until its destroy listener runs.
 */
package com.pridavo.lormerex.engine

import com.pridavo.lormerex.script.ScriptSource
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Makes engines by the engine name of a source and keeps the set of engines not yet destroyed. */
class ScriptEngineManager {
    private val suppliers = ConcurrentHashMap<String, () -> ScriptEngine<*>>()
    private val nextId = AtomicInteger()
    val engines: MutableSet<ScriptEngine<*>> = Collections.newSetFromMap(ConcurrentHashMap())

    fun registerEngine(name: String, supplier: () -> ScriptEngine<*>) {
        // A second registration under the same name replaces the first supplier.
        suppliers[name] = supplier
    }

    fun createEngineOfSourceOrThrow(source: ScriptSource): ScriptEngine<*> {
        val supplier = suppliers[source.engineName]
            ?: throw IllegalArgumentException("no engine for ${source.engineName}: $source")
        return supplier().also { engine ->
            engine.id = nextId.getAndIncrement()
            engine.setOnDestroyListener { engines.remove(it) }
            engines.add(engine)
        }
    }
}
