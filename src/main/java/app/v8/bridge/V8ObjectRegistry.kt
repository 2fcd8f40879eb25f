/*
 * Links V8 objects to Java objects. bindJavaObject stores the Java object under the V8 object's
 * handle, writes that handle as a string into a hidden property, marks the V8 object weak, and
 * counts how many times each Java object is bound, compared by identity. getJavaObject reads the
 * property back to find the Java object. allocateObjectId gives out separate integer ids.
 */
package app.v8.bridge

import android.util.LongSparseArray
import android.util.SparseArray
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Object
import v8helper.V8ObjectHelper

class V8ObjectRegistry(v8: V8) {
    val objectsByHandle = LongSparseArray<Any?>()

    val handlesByObject = IdentityHashMap<Any, Int>()

    val objectsById = SparseArray<Any?>()

    val nextId = AtomicInteger()

    val propertyDefiner = V8ObjectHelper(v8)

    fun bindJavaObject(v8Object: V8Object, javaObject: Any) {
        val objectHandle = v8Object.objectHandle
        objectsByHandle.put(objectHandle, javaObject)
        v8Object.add(JAVA_OBJECT, objectHandle.toString())
        // Define `$java.object_id` as a non-enumerable, non-configurable, writable property
        propertyDefiner.defineProperty(v8Object, JAVA_OBJECT, enumerable = false, configurable = false, writable = true)
        v8Object.setWeak()
        // Counts compare by identity, so binding the same instance to two V8 objects leaves a
        // count of 2 even if equals would say otherwise.
        handlesByObject.put(javaObject, (handlesByObject[javaObject] ?: 0) + 1)
    }

    fun getJavaObject(v8Object: V8Object): Any? {
        val v8Val = v8Object.get(JAVA_OBJECT)
        // Objects never passed to bindJavaObject lack the property, so they map to null.
        if (v8Val == V8.getUndefined()) {
            return null
        }
        return objectsByHandle.get((v8Val as String).toLong())
    }

    fun allocateObjectId(javaObject: Any): Int {
        // The ids start at 1 because the counter begins at 0 and is incremented before use.
        val id = nextId.incrementAndGet()
        objectsById.put(id, javaObject)
        return id
    }

    companion object {
        private const val JAVA_OBJECT = "\$java.object_id"
    }
}
