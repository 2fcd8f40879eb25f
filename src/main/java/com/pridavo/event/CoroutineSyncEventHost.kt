/*
 * Delivers named events to a single listener, either on the caller's thread or in a coroutine
 * launched in a scope. emitEvent passes the host's own scope to emitInScope. That method picks
 * sync or async mode: forceSync wins, then the per-name entry in eventSyncFlags, and otherwise
 * async. Only a synchronous call that the listener answers with true yields the event's result;
 * every other path returns the shared DEFAULT_RESULT.
 */
package com.pridavo.event

import androidx.annotation.Keep
import events.EventHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class CoroutineSyncEventHost(val scope: CoroutineScope, val listener: (Event) -> Boolean) : EventHost {

    @Keep
    data class Event(val arguments: Array<out Any?>, val name: String, val sync: Boolean, var consumed: Boolean = false, var result: Any? = null) {

        /**
         * Arguments are compared by content, because arrays otherwise compare by identity;
         * consumed and result are mutable, so equality and hash can change once the listener has
         * run.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Event
            if (!arguments.contentEquals(other.arguments)) return false
            if (name != other.name) return false
            if (sync != other.sync) return false
            if (consumed != other.consumed) return false
            if (result != other.result) return false
            return true
        }

        override fun hashCode(): Int {
            var hash = arguments.contentHashCode()
            hash = 31 * hash + name.hashCode()
            hash = 31 * hash + sync.hashCode()
            hash = 31 * hash + consumed.hashCode()
            hash = 31 * hash + (result?.hashCode() ?: 0)
            return hash
        }
    }

    var exceptionHandler: ((Throwable) -> Unit)? = null

    val eventSyncFlags = ConcurrentHashMap<String, Boolean>()
    var forceSync = false

    override fun <T : Any?> emitEvent(event: String, vararg args: Any?): EventHost.EmitResult<T> {
        @Suppress("UNCHECKED_CAST")
        return emitInScope(event, scope, *args) as EventHost.EmitResult<T>
    }

    fun emitInScope(eventName: String, scope: CoroutineScope, vararg args: Any?): EventHost.EmitResult<Any?> {
        // Example: forceSync false and no flag for the name gives sync false, so the listener runs
        // later in the coroutine.
        val sync = if (forceSync) true else eventSyncFlags[eventName] ?: false
        val ev = Event(args, eventName, sync)
        if (!sync) {
            scope.launch {
                try {
                    listener(ev)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    exceptionHandler?.invoke(e)
                }
            }
            // Returned before the listener runs, so anything it sets on the event is never
            // reported to the emitter.
            return DEFAULT_RESULT
        }
        val r = try {
            listener(ev)
        } catch (e: Throwable) {
            e.printStackTrace()
            exceptionHandler?.invoke(e)
            return DEFAULT_RESULT
        }
        if (!r)
            return DEFAULT_RESULT
        // The second field is true only when the listener left the event unconsumed.
        return EventHost.EmitResult(ev.result, !ev.consumed)
    }

    companion object {
        val DEFAULT_RESULT = EventHost.EmitResult<Any?>(null, true)
    }
}
