package bridge

import app.v8.bridge.V8Helpers
import app.v8.bridge.V8JavaBridge
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import org.lormerex.autojspro.v8.api.lang.BoxedValue
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * Chooses among methods or constructors of one name by how well the script's arguments fit their
 * parameter types.
 */
object Overloading {
    private val boxes = mapOf<Class<*>, Class<*>>(
        java.lang.Boolean.TYPE to java.lang.Boolean::class.java, java.lang.Byte.TYPE to java.lang.Byte::class.java,
        Character.TYPE to Character::class.java, java.lang.Short.TYPE to java.lang.Short::class.java,
        Integer.TYPE to Integer::class.java, java.lang.Long.TYPE to java.lang.Long::class.java,
        java.lang.Float.TYPE to java.lang.Float::class.java, java.lang.Double.TYPE to java.lang.Double::class.java
    )
    private val numbers = boxes.values - setOf(java.lang.Boolean::class.java, Character::class.java)
    private val integrals = setOf(java.lang.Byte::class.java, java.lang.Short::class.java, Integer::class.java, java.lang.Long::class.java)

    class OverloadingMethodWrapper<T>(val method: T) {
        val parameterTypes: Array<Class<*>> =
            if (method is Constructor<*>) method.parameterTypes else (method as Method).parameterTypes
    }

    /**
     * Only candidates taking as many parameters as there are arguments count. The highest total
     * score wins and a tie keeps the earlier candidate; nothing fitting throws
     * IllegalArgumentException.
     */
    fun <T> chooseMethod(args: Array<Any?>, candidates: List<OverloadingMethodWrapper<T>>): Pair<T, Int> {
        var best: OverloadingMethodWrapper<T>? = null
        var bestScore = -1
        for (candidate in candidates) {
            val types = candidate.parameterTypes
            if (types.size != args.size) continue
            var total = 0
            for (i in types.indices) {
                val s = score(types[i], args[i])
                if (s == 0) {
                    total = -1
                    break
                }
                total += s
            }
            if (total > bestScore) {
                best = candidate
                bestScore = total
            }
        }
        best ?: throw IllegalArgumentException(
            "no overload of ${candidates.firstOrNull()?.method} matches arguments (" +
                    args.joinToString { it?.javaClass?.name ?: "null" } + ")"
        )
        return best.method to bestScore
    }

    // 0 rejects the argument; higher fits better.
    private fun score(type: Class<*>, arg: Any?): Int {
        val boxed = boxes[type] ?: type
        return when {
            arg is BoxedValue -> if (arg.isType(type, false)) 4 else if (arg.isType(type, true)) 3 else 0
            arg == null -> if (type.isPrimitive) 0 else 1
            arg.javaClass == boxed -> 3
            // A fraction fits an integral type worse than a floating one.
            arg is Number && boxed in numbers -> if (boxed in integrals && (arg is Double || arg is Float)) 1 else 2

            arg is String && arg.length == 1 && boxed == Character::class.java -> 1
            arg is V8Object && type.isInterface -> 1
            arg is Array<*> && type.isArray -> 1
            boxed.isInstance(arg) -> if (boxed == Any::class.java) 1 else 2
            else -> 0
        }
    }
}

/**
 * Converts the script's arguments in place to the chosen parameter types.
 */
fun Array<Any?>.jsArrayToJavaValues(v8Java: V8JavaBridge, types: Array<Class<*>>) {
    for (i in indices) {
        this[i] = V8Helpers.toArrayElement(v8Java, types[i], this[i])
    }
}
