package org.lormerex.autojspro.v8.api.ui

class NoArgsFunction(val block: () -> Any?) : V8ScriptExecuteActivity.Function {
    override fun call(vararg args: Any?): Any? = block()
}
