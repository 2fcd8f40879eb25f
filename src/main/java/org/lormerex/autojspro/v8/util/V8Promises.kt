/*
 * Creates a promise and launches block as a coroutine of the runtime. The promise is resolved with
 * block's return value or rejected with anything it throws, and it is returned without waiting for
 * block.
 */
@file:JvmName("V8Promises")

package org.lormerex.autojspro.v8.util

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lantato.V8Runtime

/** A promise settled by [block], run in the runtime's scope on [context]. */
fun V8Promise(
    runtime: V8Runtime,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Any?
): V8Promise {
    val promise = V8Promise(runtime)
    runtime.launch(context) {
        try {
            promise.resolve(block())
        } catch (e: Throwable) {
            promise.reject(e)
        }
    }
    return promise
}
