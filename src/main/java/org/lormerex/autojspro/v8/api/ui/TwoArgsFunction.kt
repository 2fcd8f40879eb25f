/*
 * Adapts a two-parameter lambda to Function with unchecked casts of args 0 and 1.
 */
package org.lormerex.autojspro.v8.api.ui

@Suppress("UNCHECKED_CAST")
class TwoArgsFunction<R, T1, T2>(val block: (T1, T2) -> R) : V8ScriptExecuteActivity.Function<R> {
    override fun call(vararg args: Any?): R = block(args[0] as T1, args[1] as T2)
}
