package org.lormerex.autojspro.v8.api.ui

import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object

class NewActivityCallback(val js: PlutoJS, val activity: V8ScriptExecuteActivity) :
    (V8Function) -> Unit {
    // The script builds the activity's delegate from its id; without one the activity is finished.
    override fun invoke(newActivity: V8Function) {
        val id = js.runtime.javaBridge.objects.allocateObjectId(activity)
        val ret = V8Array(js.runtime).use { args ->
            args.push(id)
            newActivity.call(null, args)
        }
        when (ret) {
            is V8Object -> activity.delegate = ret
            else -> activity.finish()
        }
    }
}
