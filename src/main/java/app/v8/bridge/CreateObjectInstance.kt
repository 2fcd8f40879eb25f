/*
 * Builds a Java object for a JavaScript caller without blocking it. The constructor runs on the
 * main dispatcher, the new instance is registered to get an id, and the promise settles with that
 * id or with the thrown error.
 */
package app.v8.bridge

import java.lang.reflect.Constructor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.util.V8Promise

fun CoroutineScope.createObjectInstance(
    bridge: V8JavaBridge,
    promise: V8Promise,
    args: Array<Any?>,
    jsArgs: V8Array,
    constructor: Constructor<*>,
) = launch {
    val result = try {
        val obj: Any = withContext(Dispatchers.Main) {
            constructor.newInstance(*args)
        }

        bridge.objects.allocateObjectId(obj)
    } catch (e: Throwable) {
        promise.reject(e)
        return@launch
    } finally {
        // This runs on both paths, after the reject call on failure. The release is shallow, so
        // the V8 targets of proxy arguments stay open.
        bridge.releaseArguments(args, deep = false)
        jsArgs.close()
    }
    promise.resolve(result)
}
