package lantato

/**
 * Names and smali snippets shared by the generators of run-time subclasses.
 */
object ProxyClassGenerator {
    const val delegateClassName = "org/lormerex/autojspro/v8/util/V8JavaScriptDelegates"

    private val primitiveDescriptors = mapOf(
        Void.TYPE to "V", java.lang.Boolean.TYPE to "Z", java.lang.Byte.TYPE to "B",
        Character.TYPE to "C", java.lang.Short.TYPE to "S", Integer.TYPE to "I",
        java.lang.Long.TYPE to "J", java.lang.Float.TYPE to "F", java.lang.Double.TYPE to "D"
    )

    // The name under which a generated class keeps the super implementation of a method.
    fun mangleName(name: String): String = "super\$$name"

    // Calls the super implementation with all parameter registers and returns its result.
    fun generateDelegateCall(
        name: String, registerCount: Int, superClassName: String,
        parameterDescriptors: String, returnDescriptor: String, resultRegister: String
    ): String {
        val call = "invoke-super/range {p0 .. p${registerCount - 1}}, L$superClassName;->$name($parameterDescriptors)$returnDescriptor"
        val ret = when (returnDescriptor[0]) {
            'V' -> "return-void"
            'J', 'D' -> "move-result-wide $resultRegister\n    return-wide $resultRegister"
            'L', '[' -> "move-result-object $resultRegister\n    return-object $resultRegister"
            else -> "move-result $resultRegister\n    return $resultRegister"
        }
        return "$call\n    $ret"
    }

    @JvmStatic
    fun internalName(type: Class<*>): String = type.name.replace('.', '/')

    @JvmStatic
    fun typeDescriptor(type: Class<*>): String = primitiveDescriptors[type]
        ?: if (type.isArray) internalName(type) else "L${internalName(type)};"

    @JvmStatic
    fun parameterDescriptors(types: Array<Class<*>>): String = types.joinToString("") { typeDescriptor(it) }

    // Registers taken by this and the parameters; long and double take two.
    @JvmStatic
    fun registerCount(types: Array<Class<*>>): Int =
        1 + types.size + types.count { it == java.lang.Long.TYPE || it == java.lang.Double.TYPE }

}
