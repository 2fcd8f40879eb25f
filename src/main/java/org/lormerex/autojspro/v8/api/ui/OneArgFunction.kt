package org.lormerex.autojspro.v8.api.ui

class OneArgFunction(val block: (Any?) -> Any?) : V8ScriptExecuteActivity.Function {
    override fun call(vararg args: Any?): Any? = block(args[0])
}
