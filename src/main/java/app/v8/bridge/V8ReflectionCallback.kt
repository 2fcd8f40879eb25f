/*
 * Serves JavaScript calls into Java reflection through the a_2 callback, with a mode fixed at
 * construction choosing the job: build a Java object or interface proxy, wrap a JS value, load a
 * class behind a promise, or describe a class. The description path gives numeric ids to
 * method-name groups and fields and stores them in shared tables (methodIds, methodGroups,
 * fieldIds). It returns only names and ids to JS. Overrides are linked to the id that an
 * already-inspected ancestor gave the same name, so superclasses have to be inspected first for
 * those links to form.
 */
package app.v8.bridge

import annotations.JsHidden

import com.pridavo.lormerex.v8.V8JavaMethods

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import app.zip.util.ZipUtils
import bridge.Overloading
import bridge.jsArrayToJavaValues

import app.internal.coroutines.InternalUtils

import lantato.V8ProxyHandler
import lantato.V8ProxyValue
import lantato.ProxyClassGenerator

import org.lormerex.autojspro.v8.V8GeneratedClass
import org.lormerex.autojspro.v8.api.util.V8ValueHolder
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value
import org.lormerex.autojspro.v8.j2v8.a_2
import org.lormerex.autojspro.v8.util.V8EventSource
import org.lormerex.autojspro.v8.util.V8Promise

/**
 * The same method declared public by a public supertype, if any: reflection refuses to call a
 * method through a class that is not public, even a public method.
 */
private fun Class<*>.publicDeclaration(m: Method): Method? =
    runCatching { getDeclaredMethod(m.name, *m.parameterTypes) }.getOrNull()
        ?.takeIf { Modifier.isPublic(modifiers) && Modifier.isPublic(it.modifiers) }
        ?: (listOfNotNull(superclass) + interfaces).firstNotNullOfOrNull { it.publicDeclaration(m) }

/**
 * Callback that dispatches based on mode.
 */
internal class V8ReflectionCallback(
    private val target: Any,
    private val mode: Int
) : a_2 {
    /**
     * The target is cast to V8JavaBridge in modes 0 to 2 and to V8JavaClasses otherwise, so a
     * mismatched target fails with ClassCastException.
     */
    override fun a(params: V8Array): Any? {
        return when (mode) {
            0 -> { // createJavaObject
                val bridge = target as V8JavaBridge
                val className = params.getString(0)
                val wrappedClass = bridge.context.loadClass(className)
                val wrappedArgsArray = params.getArray(1)
                // The third argument is parsed into the numeric thread mode that picks the
                // construction path below.
                val threadMode = InternalUtils.parseThreadMode(params.getString(2))
                val isInterface = wrappedClass.isInterface
                val result: Any

                // An interface cannot be constructed, so a dynamic proxy is built whose calls go
                // to the JS object or function given as the first argument.
                if (isInterface) {
                    val v8JsObjectOrFunction = wrappedArgsArray.getObject(0)
                    var jsObjectOrFunction: Any = v8JsObjectOrFunction
                    val unwrapped = bridge.unwrap(jsObjectOrFunction)
                    // When the JS value stands for a V8ProxyValue, its V8 handle is closed and the
                    // unwrapped Java value backs the proxy; otherwise the handle is passed to the
                    // handler and is not closed here.
                    if (unwrapped is V8ProxyValue) {
                        v8JsObjectOrFunction.close()
                        jsObjectOrFunction = unwrapped
                    }
                    val interfaceProxy = Proxy.newProxyInstance(
                        wrappedClass.classLoader,
                        arrayOf(wrappedClass),
                        V8ProxyHandler(bridge, jsObjectOrFunction)
                    )
                    wrappedArgsArray.close()
                    result = bridge.objects.allocateObjectId(interfaceProxy)
                } else {
                    val javaArgs = bridge.toJavaArray(wrappedArgsArray)
                    val constructorCandidates = wrappedClass.constructors.map {
                        Overloading.OverloadingMethodWrapper(it)
                    }
                    // If no overload matches, the converted arguments are released and the array
                    // is closed before the error reaches JS.
                    val targetConstructor = try {
                        Overloading.chooseMethod(javaArgs, constructorCandidates)
                            .first as Constructor<*>
                    } catch (e: Throwable) {
                        bridge.releaseArguments(javaArgs, false)
                        wrappedArgsArray.close()
                        throw e
                    }
                    javaArgs.jsArrayToJavaValues(
                        bridge,
                        targetConstructor.parameterTypes
                    )
                    // Mode 2 returns a promise at once and constructs inside a coroutine launched
                    // on bridge.v8; the finally below does not cover this path, and javaArgs and
                    // the array are handed to createObjectInstance instead of being released here.
                    result = if (threadMode == 2) {
                        val promise = V8Promise(bridge.v8)
                        bridge.v8.launch {
                            createObjectInstance(bridge, promise, javaArgs, wrappedArgsArray, targetConstructor)
                        }
                        bridge.wrapResult(promise)
                    } else {
                        try {
                            // Mode 1 calls the constructor on the current thread, and mode 3
                            // blocks until it has run on the Main dispatcher. Any other value
                            // throws, naming the mode from the list at index threadMode - 1: mode
                            // 4 reads io, mode 5 compute, and mode 0 or 6 reads null.
                            val obj = when (threadMode - 1) {
                                0 -> targetConstructor.newInstance(*javaArgs)
                                2 -> runBlocking(Dispatchers.Main) {
                                    ObjectInstanceCoroutine(targetConstructor, javaArgs, null).invokeSuspend(Unit)
                                }
                                else -> throw IllegalArgumentException(
                                    "threadMode = ${listOf("current", "ui", "ui-sync", "io", "compute").getOrNull(threadMode - 1)}"
                                )
                            }
                            bridge.objects.allocateObjectId(obj)
                        } finally {
                            bridge.releaseArguments(javaArgs, false)
                            wrappedArgsArray.close()
                        }
                    }
                }
                result
            }
            1 -> { // wrapJsValue
                val bridge = target as V8JavaBridge
                val jsObject = params.get(0) as V8Value
                bridge.wrapObject(V8ValueHolder(jsObject))
            }
            2 -> { // load class asynchronously
                val bridge = target as V8JavaBridge
                val name = params.getString(0)
                // This follows the same promise pattern as LantaToCallback mode 1, but the load
                // runs JarLoadCoroutine.
                bridge.wrapResult(V8Promise(bridge.context.v8, Dispatchers.IO) { JarLoadCoroutine(bridge.context, name, null).invokeSuspend(Unit) })
            }
            else -> { // inspect class
                val javaClasses = target as V8JavaClasses
                val className = params.getString(0)
                // A class already in loadedClasses skips loading. An unknown name returns null to
                // JS, while any other loading error propagates.
                val cached = javaClasses.loadedClasses.get(className)
                val cls = cached ?: try {
                    javaClasses.loadClass(className)
                } catch (e: ClassNotFoundException) {
                    return null
                }

                val classInfo = V8Object(javaClasses.v8)
                val javaMethods = javaClasses.javaMethods

                val jsMethods = V8Array(javaMethods.v8Java.v8)
                val jsStaticMethods = V8Array(javaMethods.v8Java.v8)

                // Method-id maps of ancestors already inspected, in superclassesOf order, used to
                // link overrides to a super method id.
                val superClassMethodIds = java.util.ArrayList<java.util.HashMap<String, Int>>()
                // An ancestor that was never inspected has no methodIds entry and adds nothing, so
                // overrides of its methods get no super id.
                for (superClass in ZipUtils.superclassesOf(cls)) {
                    javaMethods.methodIds[superClass]?.let {
                        superClassMethodIds.add(it)
                    }
                }

                val methods = java.util.HashMap<String, java.util.ArrayList<Method>>()
                // When the getDeclaredMethodsUnchecked handle exists, methods come from it and are
                // filtered with isExposedMethod(true); otherwise Class.declaredMethods is filtered
                // with isExposedMethod(false).
                val exposedMethods = V8JavaMethods.getDeclaredMethodsUnchecked?.let { method ->
                    val rawValue = method.invoke(cls, false) as Array<Method>
                    val unchecked = java.util.ArrayList<Method>()
                    for (m in rawValue) {
                        if (with(javaMethods) { m.isExposedMethod(true) }) {
                            unchecked.add(m)
                        }
                    }
                    unchecked
                } ?: cls.declaredMethods.filterTo(ArrayList()) { with(javaMethods) { it.isExposedMethod(false) } }
                // A generated class exposes the mangled implementation of each method under the
                // original name.
                val isGenerated = cls.interfaces.contains(V8GeneratedClass::class.java)
                exposedMethods.forEach { it ->
                    if (isGenerated) {
                        val actualName = ProxyClassGenerator.mangleName(it.name)
                        // A method with no mangled counterpart taking the same parameters is left
                        // out of the groups.
                        try {
                            val declaredMethod = cls.getDeclaredMethod(actualName, *it.parameterTypes)
                            methods.getOrPut(it.name) {
                                ArrayList()
                            }.add(declaredMethod)
                        } catch (e: NoSuchMethodException) {
                            // methods without a generated counterpart are not exposed
                        }
                    } else {
                        // In a non-public class, an instance method is swapped for a public
                        // supertype declaration; static methods, and methods with no such
                        // declaration, are kept as found.
                        methods.getOrPut(it.name) {
                            ArrayList()
                        }.add(if (Modifier.isPublic(cls.modifiers) || Modifier.isStatic(it.modifiers)) it else cls.publicDeclaration(it) ?: it)
                    }
                }
                // One id covers every overload of a name. For example, a name with two instance
                // overloads and one static overload yields two entries in methods and one in
                // staticMethods, all with the same id.
                for (m in methods) {
                    // Ids come from the shared counter on each inspection, so inspecting the same
                    // class again gives new ids and overwrites its methodIds entries.
                    val methodId = javaMethods.nextId.incrementAndGet()
                    javaMethods.methodIds.getOrPut(cls) {
                        HashMap()
                    }[m.key] = methodId

                    for (method in m.value) {
                        val info = V8Object(javaMethods.v8Java.v8)
                        info.add("name", m.key)
                        info.add("id", methodId)
                        if (Modifier.isStatic(method.modifiers)) {
                            jsStaticMethods.push(info)
                        } else {
                            jsMethods.push(info)
                        }
                        info.release()
                    }

                    // The first ancestor map that holds this name, in superclassesOf order,
                    // supplies the super id; null means there is none.
                    var superMethodId: Int? = null
                    for (sm in superClassMethodIds) {
                        val id = sm[m.key]
                        if (id != null) {
                            superMethodId = id
                            break
                        }
                    }

                    javaMethods.methodGroups[methodId] = javaMethods.MethodGroup(m.value, superMethodId)
                }

                val fieldAccessor = javaClasses.javaObjects
                val jsFields = V8Array(fieldAccessor.v8Java.v8)
                val jsStaticFields = V8Array(fieldAccessor.v8Java.v8)
                val exposedFields = java.util.HashSet<String>()

                (V8FieldAccessor.fieldsUnchecked?.let { m ->
                    (m.invoke(cls, false as Any) as Array<Field>).filterTo(ArrayList()) {
                        // Fields whose type cannot be resolved are dropped, because reading type
                        // throws for them.
                        try {
                            it.type
                        } catch (e: Throwable) {
                            return@filterTo false
                        }
                        it.getAnnotation(JsHidden::class.java) == null
                                && Modifier.isPublic(it.modifiers)
                    }
                } ?: cls.declaredFields.filterTo(ArrayList()) {
                    it.getAnnotation(JsHidden::class.java) == null
                            && Modifier.isPublic(it.modifiers)
                }).forEach { field ->
                    if (exposedFields.contains(field.name))
                        // The first field seen with a given name wins, and later fields with the
                        // same name are skipped.
                        return@forEach
                    exposedFields.add(field.name)
                    val id = fieldAccessor.idCounter.incrementAndGet()
                    val info = V8Object(fieldAccessor.v8Java.v8)
                    info.add("name", field.name)
                    info.add("mutable", !Modifier.isFinal(field.modifiers))
                    info.add("id", id)
                    if (Modifier.isStatic(field.modifiers)) {
                        jsStaticFields.push(info)
                    } else {
                        jsFields.push(info)
                    }
                    info.release()
                    fieldAccessor.fieldIds[id] = field
                }

                classInfo.add("methods", jsMethods)
                jsMethods.release()
                classInfo.add("staticMethods", jsStaticMethods)
                jsStaticMethods.release()
                classInfo.add("fields", jsFields)
                jsFields.release()
                classInfo.add("staticFields", jsStaticFields)
                jsStaticFields.release()
                classInfo.add("isEventSource", V8EventSource::class.java.isAssignableFrom(cls))
                classInfo.add("isArray", cls.isArray)
                classInfo.add("isGenerated", cls.interfaces.contains(V8GeneratedClass::class.java))
                val innerClasses = V8Helpers.createArray(
                    javaClasses.v8,
                    *cls.declaredClasses.map { it.name }.toTypedArray()
                )
                classInfo.add("declaredClasses", innerClasses)
                innerClasses.release()

                // Interfaces, primitives and Object have no superclass, so the key is absent for
                // them.
                cls.superclass?.let {
                    classInfo.add("superclass", it.name)
                }

                // JS receives only names, ids and flags; the Method and Field objects stay in the
                // shared tables under those ids.
                classInfo
            }
        }
    }
}
