package events

/** Something that emits named events to listeners and reports what they returned. */
interface EventHost {
    /** The listener's result, and whether the event was left unconsumed. */
    class EmitResult<T>(val result: T?, val notConsumed: Boolean)

    fun <T> emitEvent(event: String, vararg args: Any?): EmitResult<T>
}
