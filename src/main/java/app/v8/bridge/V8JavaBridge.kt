/*
 * Connects a V8 runtime to Java reflection. Construction registers native callbacks on the class
 * registry's host and on the bridge host, and most of them forward to a shared callback class
 * chosen by a case number. Java values go to JavaScript as plain scalars, as the JS object behind
 * a generated class, or as a script-built object bound to the instance in the object registry.
 * Call results are instead wrapped as value/javaClass records that carry an object id. Incoming JS
 * values are unwrapped back to their bound Java objects, and V8 handles that are not kept are
 * closed.
 */
package app.v8.bridge

import appcontext.AppContext
import com.pridavo.pio.PFiles
import convert.ValueConverter
import java.lang.reflect.Proxy
import org.lormerex.autojspro.v8.V8GeneratedClass
import org.lormerex.autojspro.v8.j2v8.JavaCallback
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value
import org.lormerex.autojspro.v8.util.V8JavaScriptDelegates
import lantato.V8ProxyHandler
import lantato.V8ProxyValue
import lantato.V8Runtime

class V8JavaBridge(val v8: V8Runtime, val host: V8Object) {

    /**
     * This is the runtime's own registry, so ids and bindings made here are the ones the runtime
     * resolves.
     */
    val objects: V8ObjectRegistry = v8.objectRegistry
    val converter = ValueConverter(v8)

    /**
     * Property initializers run before the init block, so these class-level callbacks are
     * registered ahead of those on the bridge host.
     */
    val context = V8JavaClasses(this).apply classes@{
        v8Java.host.apply {
            registerJavaMethod(JavaCallback { _, parameters ->
                V8ReflectionCallback(this@classes, 3).a(parameters)
            }, "getClassInfo")
            javaMethods.apply {
                v8Java.host.registerJavaMethod(JavaCallback { _, parameters ->
                    DispatchingCallback(this@apply, 2).a(parameters)
                }, "__callMethod")
            }
            javaObjects.apply {
                v8Java.host.registerJavaMethod(JavaCallback { _, parameters ->
                    DispatchingCallback(this@apply, 1).a(parameters)
                }, "getField")
                // The receiver handle is released in the finally block even when setFieldValue
                // throws. The callback returns null because a setter has no result.
                v8Java.host.registerJavaMethod(JavaCallback { _, parameters ->
                    val receiver = parameters.getObject(0)
                    try {
                        setFieldValue(receiver, parameters.getInteger(1), parameters.get(2))
                    } finally {
                        receiver.release()
                    }
                    null
                }, "setField")
            }
        }
    }

    init {
        host.apply {
            val bridge = this@V8JavaBridge
            // Each callback class serves several host names, and the integer argument selects
            // which operation runs. For example, V8ReflectionCallback with 0 backs
            // __createJavaObject, and with 1 it backs __createValueHolder.
            registerJavaMethod(JavaCallback { _, parameters -> V8ReflectionCallback(bridge, 0).a(parameters) }, "__createJavaObject")
            registerJavaMethod(JavaCallback { _, parameters -> V8SetterCallback(bridge, 0).a(parameters); null }, "__makeReference")
            registerJavaMethod(JavaCallback { _, parameters -> LantaToCallback(bridge, 0).a(parameters) }, "__anyThreadWrapper")
            registerJavaMethod(JavaCallback { _, parameters -> V8ReflectionCallback(bridge, 1).a(parameters) }, "__createValueHolder")
            registerJavaMethod(JavaCallback { _, parameters -> V8SetterCallback(bridge, 1).a(parameters); null }, "__setArrayElement")
            registerJavaMethod(JavaCallback { _, parameters -> LantaToCallback(bridge, 1).a(parameters) }, "__loadDex")
            registerJavaMethod(JavaCallback { _, parameters -> V8ReflectionCallback(bridge, 2).a(parameters) }, "__loadJar")
            registerJavaMethod(JavaCallback { _, parameters ->
                DispatchingCallback(bridge, 0).a(parameters)
            }, "__defineClass")
            registerJavaMethod(JavaCallback { _, parameters -> LantaToCallback(bridge, 2).a(parameters) }, "__classForName")
        }
    }

    /**
     * 创建一个javascript对象包装器
     */
    fun wrapValue(type: String?, value: Any?): V8Object {
        // The result is a fresh object holding "value" and "javaClass" entries, and the caller
        // owns it.
        val result = V8Object(v8)
        if (value == null) {
            result.addNull("value")
        } else if (value == V8.getUndefined()) {
            result.addUndefined("value")
        } else if (value is Boolean) {
            result.add("value", value)
        } else if (value is Byte) {
            // Byte and Short are widened to int, and Long and Float are stored as double. For
            // example, the Long 9007199254740993 becomes 9007199254740992, because a double cannot
            // hold it exactly.
            result.add("value", value.toInt())
        } else if (value is Short) {
            result.add("value", value.toInt())
        } else if (value is Int) {
            result.add("value", value)
        } else if (value is Long) {
            result.add("value", value.toDouble())
        } else if (value is Float) {
            result.add("value", value.toDouble())
        } else if (value is Double) {
            result.add("value", value)
        } else if (value is String) {
            result.add("value", value)
        } else if (value is V8Value) {
            result.add("value", value)
        } else {
            // Any other type, such as a Char or an arbitrary Java object, is rejected here.
            throw IllegalArgumentException(value.toString())
        }
        if (type == null) {
            result.addNull("javaClass")
        } else {
            result.add("javaClass", type)
        }
        return result
    }

    /**
     * 如果这个参数是js对象那么释放内存
     */
    fun releaseArguments(javaArray: Array<Any?>, deep: Boolean) {
        // Nested Object arrays are walked recursively. Primitive arrays such as IntArray are not
        // Array<*>, so they are skipped.
        for (index in javaArray.indices) {
            when (val value = javaArray[index]) {
                is V8Value -> value.close()
                null -> Unit
                else -> if (Proxy.isProxyClass(value.javaClass) && deep) {
                    when (val target =
                        (Proxy.getInvocationHandler(value) as V8ProxyHandler).impl) {
                        is V8Value -> target.close()
                        is V8ProxyValue -> Unit
                    }
                } else if (value is Array<*>) {
                    releaseArguments(value as Array<Any?>, deep)
                }
            }
        }
    }

    /**
     * 创建包装器 使js对象可以访问java对象
     */
    fun wrapObject(value: Any?): Any? {
        if (value == null) {
            return null
        }
        val type = value.javaClass
        @Suppress("NAME_SHADOWING")
        val value = if (value is Long) {
            value.toDouble()
        } else if (value is V8Value || V8Helpers.isScalar(value)) {
            value
        } else if (value is V8GeneratedClass) {
            // A generated class hands back the JS object held in its private "delegates" field, so
            // no new wrapper is built.
            val field = value.javaClass.getDeclaredField("delegates")
            field.isAccessible = true
            (field.get(value) as V8JavaScriptDelegates).jsObject
        } else {
            context.registerClassTree(type)
            // The script's _construct receives a one-element array holding the class name. Its
            // result, which may be null, is bound to the Java instance and becomes the return
            // value.
            val classArray = V8Helpers.createArray(v8, type.name)
            val result = try {
                host.executeObjectFunction("_construct", classArray)
            } catch (e: Throwable) {
                // A failure while releasing is swallowed so that the original exception
                // propagates.
                try {
                    classArray.release()
                } catch (ignored: Throwable) {
                }
                throw e
            }
            classArray.release()
            result?.also {
                objects.bindJavaObject(it, value)
            }
        }
        return value
    }

    /**
     * 创建js返回值包装器
     */
    fun wrapResult(value: Any?): V8Value {
        // Null, V8 handles and scalars are wrapped directly with a null javaClass. Unit maps to
        // undefined.
        return if (value == null || value is V8Value || V8Helpers.isScalar(value)) {
            wrapValue(null, value)
        } else if (value is Unit) {
            wrapValue(null, V8.getUndefined())
        } else {
            // Any other object gets a registry id, and the record carries the class name. For
            // example, a HashMap yields javaClass "java.util.HashMap" with its id as the value.
            context.registerClassTree(value.javaClass)
            wrapValue(value.javaClass.name, objects.allocateObjectId(value))
        }
    }
    fun setArrayElement(array: V8Object, index: Int, value: Any?) {
        val javaObject = objects.getJavaObject(array)
            ?: throw IllegalArgumentException("not a java object: $array")
        if (!javaObject.javaClass.isArray) {
            throw IllegalArgumentException("not a java array: $javaObject")
        }
        // The array's component type drives the element conversion. java.lang.reflect.Array.set
        // throws on an out-of-range index, and in that case the value is not closed.
        val componentType = javaObject.javaClass.componentType!!
        java.lang.reflect.Array.set(
            javaObject,
            index,
            V8Helpers.toArrayElement(this, componentType, value)
        )
        // The incoming handle is closed only after a successful store.
        if (value is V8Value) {
            value.close()
        }
    }

    /**
     * V8Array is tested first, so arrays are converted element by element rather than looked up in
     * the registry. Undefined becomes null. A JS object with no bound Java instance is returned as
     * itself.
     */
    fun unwrap(value: Any?): Any? =
            if (value is V8Array) {
                value.toJavaArray()
            } else if (value is V8Object) {
                if (value.isUndefined) {
                    null
                } else {
                    objects.getJavaObject(value) ?: value
                }
            } else {
                value
            }

    fun toJavaArray(array: V8Array): Array<Any?> = array.toJavaArray()

    /**
     * Each element is closed only when unwrap replaced it, as with a bound object or a nested
     * array. An unbound JS object is returned unchanged and stays open, and ownership passes to
     * the result array.
     */
    fun V8Array.toJavaArray(range: IntRange = 0 until length()): Array<Any?> =
            range.map {
                val element = get(it)
                unwrap(element).also { result ->
                    if (element !== result && element is V8Value) {
                        element.close()
                    }
                }
            }.toTypedArray()
    fun toV8Array(array: Array<Any?>): V8Array = V8Array(v8)
            .apply {
                // Null elements are pushed as null, and every other element goes through
                // wrapObject.
                array.forEach { push(it?.let { wrapObject(it) }) }
            }

    companion object {
        val bridgeScript: String
                by lazy {
                    // The asset is read once, on first access. Any exception while reading is
                    // caught instead of propagating.
                    try {
                        PFiles.readAsset(AppContext.get().assets, "v8/v8java.js")
                    } catch (e: Throwable) {
                        ""
                    }
                }
    }
}
