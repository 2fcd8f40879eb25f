/*
 * Adapts a one-parameter lambda to Function with an unchecked cast of args[0].
 */
package org.lormerex.autojspro.v8.api.ui

@Suppress("UNCHECKED_CAST")
class OneArgFunction<R, T1>(val block: (T1) -> R) : V8ScriptExecuteActivity.Function<R> {
    override fun call(vararg args: Any?): R = block(args[0] as T1)
}
