package org.lormerex.autojspro.v8.api.ui

class TwoArgsFunction(val block: (Any?, Any?) -> Any?) : V8ScriptExecuteActivity.Function {
    override fun call(vararg args: Any?): Any? = block(args[0], args[1])
}
