package lantato

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * A script object Java may call from any thread. With withInvocation set, a call from another
 * thread is run on the runtime's thread and waited for; once the object is released, calls get
 * null.
 */
class V8ObjectHolder(private val obj: V8Object, private val withInvocation: Boolean) : V8ProxyValue {
    override fun invoke(call: (V8Object?) -> Any?): Any? {
        if (obj.isReleased) return call(null)
        if (!withInvocation) return call(obj)
        val task = FutureTask { call(obj) }
        (obj.runtime as V8Runtime).runOrPost(task)
        try {
            return task.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }
}
