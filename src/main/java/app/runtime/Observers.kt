/*
 * Hands out one shared no-op RxJava Consumer, cast to whatever element type the caller needs.
 */
package app.runtime

import io.reactivex.functions.Consumer

object Observers {

    @Suppress("UNCHECKED_CAST")
    fun <T> emptyConsumer(): Consumer<T> {
        return EMPTY_CONSUMER as Consumer<T>
    }

    private val EMPTY_CONSUMER = Consumer<Any?>() { }
}
