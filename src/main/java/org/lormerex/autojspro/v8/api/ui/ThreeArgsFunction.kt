/*
 * Adapts a three-parameter lambda to Function, casting the first three arguments; extra arguments
 * are ignored.
 */
package org.lormerex.autojspro.v8.api.ui

@Suppress("UNCHECKED_CAST")
class ThreeArgsFunction<R, T1, T2, T3>(val block: (T1, T2, T3) -> R) : V8ScriptExecuteActivity.Function<R> {
    override fun call(vararg args: Any?): R = block(args[0] as T1, args[1] as T2, args[2] as T3)
}
