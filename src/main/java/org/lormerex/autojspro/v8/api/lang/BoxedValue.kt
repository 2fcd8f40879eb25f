/*
 * Pairs a value with the class it should be treated as, and checks that class against another,
 * optionally counting a primitive and its wrapper as equal.
 */
package org.lormerex.autojspro.v8.api.lang

import androidx.annotation.Keep

@Keep
data class BoxedValue(
    val value: Any,
    val type: Class<*>
) {
    fun isType(other: Class<*>, allowBoxing: Boolean): Boolean {
        return if (!allowBoxing || other.isPrimitive == type.isPrimitive) {
            other == type
        } else {
            val (p, b) = if (type.isPrimitive) {
                type to other
            } else {
                other to type
            }
            // Example: with type int.class, other Integer.class and allowBoxing true, p is int and
            // b is Integer, and the when maps int to Integer, so the result is true.
            return b == when (p) {
                Boolean::class.java -> Boolean::class.javaObjectType
                Byte::class.java -> Byte::class.javaObjectType
                Char::class.java -> Char::class.javaObjectType
                Short::class.java -> Short::class.javaObjectType
                Int::class.java -> Int::class.javaObjectType
                Long::class.java -> Long::class.javaObjectType
                Float::class.java -> Float::class.javaObjectType
                Double::class.java -> Double::class.javaObjectType
                else -> throw AssertionError()
            }
        }
    }
}
