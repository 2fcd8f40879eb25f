/*
 * Calls Java methods by reflection on behalf of V8 calls that name a method group by integer id.
 * callMethodById gathers the group's methods and those of its parent groups. When there are
 * several, it picks one by overloading, then hands off to invokeMethod. invokeMethod runs the call
 * directly, blocks on it, or returns a promise run on a chosen dispatcher. On each path the return
 * value goes through the cleanup callback, which also runs with null when the call fails.
 */
package com.pridavo.lormerex.v8

import android.util.SparseArray
import androidx.annotation.Keep
import annotations.JsHidden
import bridge.Overloading
import app.v8.bridge.V8JavaBridge
import bridge.jsArrayToJavaValues
import app.v8.bridge.CallJavaMethodCoroutine
import app.v8.bridge.MethodResultCleanup
import app.v8.bridge.V8Helpers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.util.V8Promise
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger

class V8JavaMethods(val v8Java: V8JavaBridge) {
    /**
     * Keyed by group id; a group may name a parent group by id, whose methods it inherits.
     */
    val methodGroups = SparseArray<MethodGroup>()
    val methodIds = HashMap<Class<*>, HashMap<String, Int>>()
    val nextId = AtomicInteger()

    fun callMethodById(v8Object: V8Object, methodGroupId: Int, invokeType: Int, args: V8Array): Any? {
        val methods = methodGroups[methodGroupId]?.getMethodsWithParents()
            ?: throw IllegalArgumentException("method not found: id = $methodGroupId")
        val callArgs = v8Java.toJavaArray(args)
        val thisObj = v8Java.objects.getJavaObject(v8Object)
        // A lone candidate skips overload resolution; otherwise the first element of
        // chooseMethod's pair, ranked against the converted arguments, is called.
        val result = if (methods.size == 1) {
            val method = methods.single()
            invokeMethod(v8Object, thisObj, method, args, callArgs, invokeType)
        } else {
            val candidates = ArrayList<Overloading.OverloadingMethodWrapper<Method>>()
            for (m in methods) {
                candidates.add(Overloading.OverloadingMethodWrapper(m))
            }
            val method = Overloading.chooseMethod(callArgs, candidates).first
            invokeMethod(v8Object, thisObj, method, args, callArgs, invokeType)
        }
        return v8Java.wrapResult(result)
    }

    fun invokeMethod(v8Object: V8Object, thisObj: Any?, method: Method, args: V8Array, callArgs: Array<Any?>, invokeType: Int): Any? {
        // The return value is not kept, so the conversion acts on callArgs itself, using the
        // parameter types of the method already chosen.
        callArgs.jsArrayToJavaValues(v8Java, method.parameterTypes)
        // An instance toString with no Java object behind it calls the JS object's own toString;
        // the arguments are released first because they are unused.
        val result = if (method.name == "toString" && thisObj == null && !Modifier.isStatic(method.modifiers)) {
            args.close()
            v8Java.releaseArguments(callArgs, false)
            v8Java.converter.run {
                val cb = V8Helpers.createArray(v8, v8Object)
                val str = callback.executeStringFunction("toString", cb)
                cb.release()
                str
            }
        } else {
            val cleanup: (Any?) -> Any? = MethodResultCleanup(this, callArgs, args, v8Object, method)
            // invokeType: 1 = direct, 2 = async on main, 3 = blocking coroutine, 4 = async on IO, 5 = async on default
            when (invokeType) {
                1 -> {
                    // On failure cleanup runs with null before the rethrow, so cleanup runs once
                    // on both paths, and the value returned is cleanup's, not the raw return.
                    val ret = try {
                        invokeUnwrapped(method, thisObj, *callArgs)
                    } catch (e: Throwable) {
                        cleanup(null)
                        throw e
                    }
                    cleanup(ret)
                }

                2 -> callJavaMethodAsync(method, thisObj, callArgs, cleanup, Dispatchers.Main)

                // Blocks the calling thread until the call has run on the main thread, unlike 2, 4 and 5, which
                // return a promise.
                3 -> runBlocking {
                    CallJavaMethodCoroutine(cleanup, this@V8JavaMethods, method, thisObj, callArgs).run()
                }

                4 -> callJavaMethodAsync(method, thisObj, callArgs, cleanup, Dispatchers.IO)

                5 -> callJavaMethodAsync(method, thisObj, callArgs, cleanup, Dispatchers.Default)
                else -> throw NoWhenBranchMatchedException()
            }
        }
        return result
    }

    fun callJavaMethodAsync(method: Method, obj: Any?, args: Array<Any?>, cleanup: (Any?) -> Any?, context: CoroutineDispatcher): V8Promise {
        val promise = V8Promise(v8Java.v8)
        // The method runs inside withContext on the given dispatcher, then execution returns to
        // the v8 scope to settle the promise.
        v8Java.v8.launch {
            val ret = try {
                withContext(context) {
                    invokeUnwrapped(method, obj, *args)
                }
            } catch (e: Throwable) {
                // On rejection the release callback still runs, so the arguments are closed.
                cleanup.invoke(null)
                promise.reject(e)
                return@launch
            }
            // Resolves with what cleanup returns, not the raw return value.
            promise.resolve(cleanup.invoke(ret))
        }
        return promise
    }

    /**
     * Hides non-public methods, JsHidden ones, and names with '-', '$' or a lambda prefix; with
     * resolveTypes, a method whose signature types fail to load is hidden too.
     */
    fun Method.isExposedMethod(resolveTypes: Boolean): Boolean {
        // Reading parameterTypes and returnType forces their classes to load; any failure, such as
        // a missing class, hides the method instead of throwing.
        if (resolveTypes) {
            try {
                parameterTypes
                returnType
            } catch (e: Throwable) {
                return false
            }
        }
        if (getAnnotation(JsHidden::class.java) != null) return false
        if (!Modifier.isPublic(modifiers)) return false
        return !name.contains("-") && !name.startsWith("lambda") && !name.contains("$")
    }

    /**
     * A target exception is rethrown as the method's own error. IllegalArgumentException and
     * AbstractMethodError pass through unchanged. Any other reflective failure is wrapped in
     * CallJavaMethodException.
     */
    fun invokeUnwrapped(method: Method, thisObj: Any?, vararg args: Any?): Any? {
        try {
            return method.invoke(thisObj, *args)
        } catch (e: Throwable) {
            if (e is InvocationTargetException)
                throw e.targetException
            if (e is IllegalArgumentException || e is AbstractMethodError)
                throw e
            throw CallJavaMethodException("Exception occurred while calling $method", e)
        }
    }

    inner class MethodGroup(val methods: ArrayList<Method>, val parentId: Int?) {
        fun getMethodsWithParents(): List<Method> {
            // Recursion stops at a group with no parentId or an unregistered parent id; the
            // group's own methods come before its parents' in the list.
            val parent = parentId?.let { methodGroups[it] } ?: return methods
            return methods + parent.getMethodsWithParents()
        }
    }

    @Keep
    class CallJavaMethodException(message: String, cause: Throwable) : RuntimeException(message, cause)

    companion object {

        // Hidden platform method; null where it is not available
        val getDeclaredMethodsUnchecked: Method? =
            runCatching { Class::class.java.getDeclaredMethod("getDeclaredMethodsUnchecked", Boolean::class.java).apply { isAccessible = true } }.getOrNull()
    }
}
