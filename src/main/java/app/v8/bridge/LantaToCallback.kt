/*
 * Answers V8 callbacks with one of three behaviours fixed by mode: wrap a JS object in a holder,
 * load a class by name behind a V8Promise on the IO dispatcher, or load it synchronously. Every
 * result goes back to JS through the owner's wrap methods.
 */
package app.v8.bridge

import org.lormerex.autojspro.v8.util.V8Promise

import kotlinx.coroutines.Dispatchers

import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.a_2

import lantato.V8ObjectHolder

/**
 * Callback that dispatches based on mode.
 */
internal class LantaToCallback(
    private val owner: V8JavaBridge,
    private val mode: Int
) : a_2 {
    override fun a(params: V8Array): Any? {
        return when (mode) {
            0 -> { // wrap a JS object
                val obj = params.get(0) as V8Object
                val withInvocation = params.getBoolean(1)
                owner.wrapObject(V8ObjectHolder(obj, withInvocation))
            }
            1 -> { // load class asynchronously
                val name = params.getString(0)
                owner.wrapResult(V8Promise(owner.context.v8, Dispatchers.IO) { DexLoadCoroutine(owner.context, name, null).invokeSuspend(Unit) })
            }
            else -> { // load class directly
                val name = params.getString(0)
                owner.wrapResult(owner.context.loadClass(name))
            }
        }
    }
}
