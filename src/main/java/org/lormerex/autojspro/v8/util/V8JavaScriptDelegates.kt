package org.lormerex.autojspro.v8.util

import lantato.V8ProxyHandler
import lantato.V8Runtime
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * The script object behind an instance of a class defined at run time: the class's overridden
 * methods call the function of the same name on it.
 */
class V8JavaScriptDelegates(js: V8Object, thiz: Any) {
    // A handle of its own, since the constructor's argument is released after construction.
    @JvmField
    val jsObject: V8Object = js.twin()

    fun invoke(name: String, args: Array<Any?>): Any? {
        val function = jsObject.get(name) as? V8Function ?: throw AbstractMethodError(name)
        try {
            return V8ProxyHandler.invoker.callFunction((jsObject.runtime as V8Runtime).javaBridge, function, jsObject, args)
        } finally {
            function.release()
        }
    }
}
