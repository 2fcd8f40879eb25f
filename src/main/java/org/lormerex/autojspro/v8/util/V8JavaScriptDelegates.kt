package org.lormerex.autojspro.v8.util

import app.v8.bridge.V8Helpers
import java.util.concurrent.ConcurrentHashMap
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
    private val type = thiz.javaClass
    // The return types of the overridden methods, by name and argument count, looked up once each.
    private val returnTypes = ConcurrentHashMap<String, Class<*>>()

    fun invoke(name: String, args: Array<Any?>): Any? {
        val function = jsObject.get(name) as? V8Function ?: throw AbstractMethodError(name)
        try {
            val bridge = (jsObject.runtime as V8Runtime).javaBridge
            val result = V8ProxyHandler.invoker.callFunction(bridge, function, jsObject, args)
            // The script's result is converted to the overridden method's return type, as V8ProxyHandler does.
            val returnType = returnTypes.getOrPut("$name/${args.size}") {
                generateSequence<Class<*>>(type) { it.superclass }
                    .flatMap { it.declaredMethods.asSequence() }
                    .first { it.name == name && it.parameterCount == args.size }.returnType
            }
            return if (returnType == Void.TYPE) null else V8Helpers.toArrayElement(bridge, returnType, result)
        } finally {
            function.release()
        }
    }
}
