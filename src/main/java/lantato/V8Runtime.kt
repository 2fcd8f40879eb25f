/*
 * Binds a V8 runtime to the thread that constructs it, and that thread must have a Looper. post
 * queues work on that Looper's handler until setInvalid marks the runtime invalid and cancels its
 * coroutine scope. runOrPost runs work at once on the owning thread and posts it from any other
 * thread, and checkThread throws when it is called off the owning thread. putGlobal stores nulls,
 * ints, booleans, doubles, strings and V8 values directly, and passes any other Java object
 * through the lazily created bridge first.
 */
package lantato

import android.os.Looper
import app.v8.bridge.V8JavaBridge
import app.v8.bridge.V8ObjectRegistry
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import org.lormerex.autojspro.v8.V8JavaSetup
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Value

/** The project's runtime: a V8 bound to the creating thread, with its Looper, bridge and coroutine scope. */
open class V8Runtime : V8(), CoroutineScope {
    private val thread = Thread.currentThread()

    @Volatile
    private var invalid = false

    @JvmField
    val runtimeHandler = Handler(Looper.myLooper()!!)

    @JvmField
    val keepRunningCounter = KeepRunningCounter(this)

    @JvmField
    val converter = Converter

    val runtimeExecutor: Executor = V8Executor(this)

    val objectRegistry: V8ObjectRegistry by lazy { V8ObjectRegistry(this) }

    val javaBridge: V8JavaBridge by lazy { V8JavaSetup.INSTANCE.invoke(this) as V8JavaBridge }

    /**
     * Coroutines are dispatched through runtimeExecutor, and the SupervisorJob keeps one failing
     * child from cancelling the others.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + runtimeExecutor.asCoroutineDispatcher()

    fun post(runnable: Runnable): Boolean {
        if (invalid) return false
        return runtimeHandler.post(runnable)
    }

    fun post(action: (V8Runtime) -> Unit): Boolean = post(Runnable { action(this) })

    fun runOrPost(runnable: Runnable) {
        // Off the owning thread the runnable is only queued, so a caller that needs its result has
        // to wait for it, as V8ObjectHolder does with a FutureTask.
        if (Thread.currentThread() === thread) runnable.run() else post(runnable)
    }

    fun checkThread() {
        check(Thread.currentThread() === thread) { "runtime of $thread used on ${Thread.currentThread()}" }
    }

    fun setInvalid() {
        invalid = true
        coroutineContext.cancel()
    }

    fun putGlobal(name: String, value: Any?) {
        when (value) {
            null -> addNull(name)
            is Int -> add(name, value)
            is Boolean -> add(name, value)
            is Double -> add(name, value)
            is String -> add(name, value)
            is V8Value -> add(name, value)
            else -> putGlobal(name, javaBridge.wrapObject(value))
        }
    }

    class Handler(looper: Looper) : android.os.Handler(looper)

    /** Turns a Java result into a value the runtime takes: Unit becomes undefined. */
    object Converter {
        fun convert(value: Any?): Any? = if (value is Unit) V8.getUndefined() else value
    }
}
