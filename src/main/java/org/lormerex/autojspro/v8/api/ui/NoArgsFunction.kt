/*
 * Adapts a no-parameter lambda to Function, ignoring all passed arguments.
 */
package org.lormerex.autojspro.v8.api.ui

class NoArgsFunction<R>(val block: () -> R) : V8ScriptExecuteActivity.Function<R> {
    override fun call(vararg args: Any?): R = block()
}
