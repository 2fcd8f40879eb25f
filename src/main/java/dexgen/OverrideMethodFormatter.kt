/*
 * ProxyClassGenerator supplies descriptors, register counts and the delegates class name.
 * collectMethods chooses the methods, and a formatter, used as a function, renders one method at a
 * time for the class it was made with.
 */
package dexgen

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import lantato.ProxyClassGenerator

/**
 * Writes the smali of an override that boxes its arguments, calls the script through the
 * instance's delegates by the method's name, and unboxes the result to the return type.
 */
class OverrideMethodFormatter(private val className: String) : (Method) -> CharSequence {
    override fun invoke(method: Method): CharSequence {
        val delegates = ProxyClassGenerator.delegateClassName
        val types = method.parameterTypes
        val returnType = method.returnType
        val returnDescriptor = ProxyClassGenerator.typeDescriptor(returnType)
        val sb = StringBuilder()
        sb.append(".method public ").append(method.name).append('(')
            .append(ProxyClassGenerator.parameterDescriptors(types)).append(')').append(returnDescriptor).append('\n')
        // Five locals, v0 to v4, hold the delegates, the name, the array, the current value and
        // the index; registerCount adds this and the parameters. For (int, long) that is 5 + 4 =
        // 9.
        sb.append("    .registers ").append(5 + ProxyClassGenerator.registerCount(types)).append('\n')
        sb.append("    iget-object v0, p0, L").append(className).append(";->delegates:L").append(delegates).append(";\n")
        sb.append("    const-string v1, \"").append(method.name).append("\"\n")
        sb.append("    const/16 v2, ").append(types.size).append('\n')
        sb.append("    new-array v2, v2, [Ljava/lang/Object;\n")
        // p0 is this, so parameters start at p1.
        var register = 1
        types.forEachIndexed { i, type ->
            val box = boxes[type]
            if (box != null) {
                // Long and double fill two registers, so their range spans two: for (int, long),
                // the int boxes from p1..p1 and the long from p2..p3.
                val last = if (type == java.lang.Long.TYPE || type == java.lang.Double.TYPE) register + 1 else register
                sb.append("    invoke-static/range {p").append(register).append(" .. p").append(last).append("}, Ljava/lang/")
                    .append(box).append(";->valueOf(").append(ProxyClassGenerator.typeDescriptor(type)).append(")Ljava/lang/")
                    .append(box).append(";\n")
                sb.append("    move-result-object v3\n")
                register = last + 1
            } else {
                // Reference arguments are stored as they are; the /from16 form lets the source
                // parameter register lie beyond v15.
                sb.append("    move-object/from16 v3, p").append(register).append('\n')
                register++
            }
            // i counts parameters, not registers, so array slots stay 0..n-1 even after wide
            // types.
            sb.append("    const/16 v4, ").append(i).append('\n')
            sb.append("    aput-object v3, v2, v4\n")
        }
        sb.append("    invoke-virtual {v0, v1, v2}, L").append(delegates)
            .append(";->invoke(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;\n")
        // Boolean and Character results are cast to their own box; other primitives go through
        // Number, so any numeric box the script returns is converted.
        when (returnType) {
            Void.TYPE -> sb.append("    return-void\n")
            java.lang.Boolean.TYPE -> unbox(sb, "Boolean", "booleanValue()Z", "return")
            Character.TYPE -> unbox(sb, "Character", "charValue()C", "return")
            java.lang.Long.TYPE -> unbox(sb, "Number", "longValue()J", "return-wide")
            java.lang.Double.TYPE -> unbox(sb, "Number", "doubleValue()D", "return-wide")
            else -> if (returnType.isPrimitive) {
                // The getter name is built from the type name: int gives intValue()I.
                unbox(sb, "Number", "${returnType.name}Value()$returnDescriptor", "return")
            } else {
                sb.append("    move-result-object v0\n")
                // An object result is cast to the declared type, so a script value of another type
                // throws ClassCastException at the call.
                sb.append("    check-cast v0, ").append(returnDescriptor).append('\n')
                sb.append("    return-object v0\n")
            }
        }
        return sb.append(".end method\n")
    }

    private fun unbox(sb: StringBuilder, box: String, getter: String, ret: String) {
        // Wide results use move-result-wide, which fills v0 and v1.
        val move = if (ret == "return-wide") "move-result-wide" else "move-result"
        sb.append("    move-result-object v0\n")
        sb.append("    check-cast v0, Ljava/lang/").append(box).append(";\n")
        sb.append("    invoke-virtual {v0}, Ljava/lang/").append(box).append(";->").append(getter).append('\n')
        sb.append("    ").append(move).append(" v0\n")
        sb.append("    ").append(ret).append(" v0\n")
    }

    private companion object {
        /**
         * Primitive parameter types mapped to their java.lang box; void is left out because no
         * parameter has that type.
         */
        val boxes = mapOf(
            java.lang.Boolean.TYPE to "Boolean", java.lang.Byte.TYPE to "Byte", Character.TYPE to "Character",
            java.lang.Short.TYPE to "Short", Integer.TYPE to "Integer", java.lang.Long.TYPE to "Long",
            java.lang.Float.TYPE to "Float", java.lang.Double.TYPE to "Double"
        )
    }
}

/**
 * Adds the methods a subclass may override: no static, private, final, synthetic or bridge methods,
 * and one method per name and parameter types, the first one seen.
 */
fun collectMethods(methods: Sequence<Method>, out: ArrayList<Method>, seen: HashSet<Method>) {
    for (method in methods) {
        val modifiers = method.modifiers
        // seen.add rejects a Method already handled, including one from an earlier call that
        // shares this set.
        if (Modifier.isStatic(modifiers) || Modifier.isPrivate(modifiers) || Modifier.isFinal(modifiers)
            || method.isSynthetic || method.isBridge || !seen.add(method)
        ) continue
        // Only name and parameter types are compared, not return type. If subclass methods come
        // before superclass ones, the subclass version is the one kept.
        if (out.none { it.name == method.name && it.parameterTypes.contentEquals(method.parameterTypes) }) {
            out.add(method)
        }
    }
}
