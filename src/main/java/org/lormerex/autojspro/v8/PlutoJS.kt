/*
 * Wraps a V8Runtime with Node-style process and require objects and forwards runtime and
 * event-loop control to private native functions. The companion loads the native library once and
 * passes queued module name/source pairs to native setup. An instance boots the runtime by running
 * the boot script with process, require and two getter functions. It queues actions onto the
 * runtime with currentInstance set, so code running there can find its owner. It drives the event
 * loop either through blocking pumps or through LoopTask, which registers a looper fd and steps
 * again on each wakeup or timeout.
 */
package org.lormerex.autojspro.v8

import android.content.Context
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import appcontext.AppContext
import com.pridavo.pio.PFiles
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal
import org.lormerex.autojspro.v8.j2v8.Releasable
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import lantato.ProcessExit
import lantato.V8Runtime
import lantato.VolatileHolder
import noderuntime.NodeRuntime
import task.V8Action

class PlutoJS(@JvmField internal val runtime: V8Runtime) : Releasable {
    companion object {
        /**
         * Read and written only inside the synchronized initialize, and set only after initNode
         * returns.
         */
        private var nativeLoaded = false
        /**
         * Per-thread owner: post sets it around each action, and release clears it on the
         * releasing thread.
         */
        val currentInstance = ThreadLocal<PlutoJS>()
        /**
         * Flattened into an alternating key, value array for initNode, so {"a" to "x"} becomes
         * ["a", "x"], then emptied.
         */
        private val modulesMap = ConcurrentHashMap<String, String>()
        /**
         * The asset is read on first use only; a failed read gives an empty script instead of an
         * exception.
         */
        private val bootScript = lazy(BootScriptLoader)

        @JvmStatic
        private external fun _init(runtimePtr: Long, initScript: String): V8Function

        @JvmStatic
        private external fun _initRuntime(runtimePtr: Long, name: String): V8Object

        @JvmStatic
        private external fun _initNode(
            connectivity: ConnectivityManager,
            assetManager: AssetManager,
            preloadModules: Array<String>,
        )

        @JvmStatic
        private external fun _spinEventLoop(runtimePtr: Long): Boolean

        @JvmStatic
        private external fun _runEventLoopNoWait(runtimePtr: Long): Boolean

        @JvmStatic
        private external fun _drainTasks(runtimePtr: Long): Boolean

        @JvmStatic
        private external fun _emitProcessBeforeExit(runtimePtr: Long): Boolean

        @JvmStatic
        private external fun _emitProcessExit(runtimePtr: Long)

        @JvmStatic
        private external fun _addALooperFd(runtimePtr: Long, fd: Int, call: Runnable): IntArray

        @JvmStatic
        private external fun _removeALooperFd(runtimePtr: Long, fd: Int)

        /**
         * This and the following public companion functions forward straight to their native
         * counterparts without any checks.
         */
        @JvmStatic
        fun init(runtimePtr: Long, initScript: String): V8Function {
            return _init(runtimePtr, initScript)
        }

        @JvmStatic
        fun initRuntime(runtimePtr: Long, name: String): V8Object {
            return _initRuntime(runtimePtr, name)
        }

        @JvmStatic
        fun initNode(
            connectivity: ConnectivityManager,
            assetManager: AssetManager,
            preloadModules: Array<String>,
        ) {
            _initNode(connectivity, assetManager, preloadModules)
        }

        @JvmStatic
        fun spinEventLoop(runtimePtr: Long): Boolean {
            return _spinEventLoop(runtimePtr)
        }

        @JvmStatic
        fun runEventLoopNoWait(runtimePtr: Long): Boolean {
            return _runEventLoopNoWait(runtimePtr)
        }

        @JvmStatic
        fun drainTasks(runtimePtr: Long): Boolean {
            return _drainTasks(runtimePtr)
        }

        @JvmStatic
        fun emitProcessBeforeExit(runtimePtr: Long): Boolean {
            return _emitProcessBeforeExit(runtimePtr)
        }

        @JvmStatic
        fun emitProcessExit(runtimePtr: Long) {
            _emitProcessExit(runtimePtr)
        }

        @JvmStatic
        fun addLooperFd(runtimePtr: Long, fd: Int, call: Runnable): IntArray {
            return _addALooperFd(runtimePtr, fd, call)
        }

        @JvmStatic
        fun removeLooperFd(runtimePtr: Long, fd: Int) {
            _removeALooperFd(runtimePtr, fd)
        }

        /** First turn of the event loop (blocking execution path). */
        fun startEventLoop(runtimePtr: Long): Boolean = runEventLoopNoWait(runtimePtr)

        /** One blocking turn; like LoopTask's pump, emits beforeExit and exit once the loop is idle. */
        fun pumpEventLoop(runtimePtr: Long): Boolean {
            if (spinEventLoop(runtimePtr)) {
                return true
            }
            // The loop is idle here. drainTasks or beforeExit may add work, and because of
            // short-circuiting beforeExit is emitted only when drainTasks reported nothing. Exit
            // is emitted, and false returned, only when both report nothing.
            if (!drainTasks(runtimePtr) && !emitProcessBeforeExit(runtimePtr)) {
                emitProcessExit(runtimePtr)
                return false
            }
            return true
        }

        fun current(): PlutoJS? {
            return currentInstance.get()
        }

        fun requireCurrent(): PlutoJS {
            return current() ?: throw IllegalStateException("no plutojs instance attached to ${Thread.currentThread()}")
        }

        @Synchronized
        fun initialize() {
            // Makes repeated calls no-ops, so the library is loaded and initNode runs at most once
            // per process.
            if (nativeLoaded) return
            System.loadLibrary("v8")
            val context = AppContext.get()
            initNode(
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
                context.assets,
                modulesMap.entries.flatMap { listOf(it.key, it.value) }.toTypedArray()
            )
            modulesMap.clear()
            nativeLoaded = true
        }
    }

    interface RuntimeListener {
        fun onRuntimeCreated(js: PlutoJS, runtime: NodeRuntime, process: V8Object, require: V8Function)
        fun onRuntimeReady(js: PlutoJS, runtime: NodeRuntime, process: V8Object, require: V8Function)
    }

    interface Callback

    class TaskScheduler(@JvmField val handler: Handler, @JvmField val task: Runnable)

    /** Hands the runtime's messages and errors to [listener]. */
    class MessageHandler : V8.e_2 {
        var listener: V8.e_2? = null

        override fun b(message: V8.b_2) {
            listener?.b(message)
        }

        override fun c(error: Throwable) {
            listener?.c(error)
        }
    }

    interface RuntimeCallbacks {
        fun onInit(runtime: PlutoJS, rt: V8Runtime, process: V8Object, require: V8Function)
        fun onExit(runtime: PlutoJS, rt: V8Runtime, process: V8Object, require: V8Function)
    }

    lateinit var requireFunction: V8Function

    lateinit var process: V8Object

    @JvmField
    var initError: Throwable? = null

    var released: Boolean = false
        private set

    var tickCount: Int = 0

    @JvmField
    var exited = false

    @JvmField
    var scheduler: TaskScheduler? = null

    /**
     * Registered with the runtime at construction. While listener is null, messages and errors are
     * dropped.
     */
    val messageHandler = MessageHandler().also { runtime.setMessageListener(it) }

    /**
     * On release, each holder that is still reachable has its value set to null, then the list is
     * cleared.
     */
    val weakCallbacks: ArrayList<WeakReference<VolatileHolder<*>>> = ArrayList()
    @JvmField
    val lormeRexGlobal = V8LormeRexGlobal(this)
    /**
     * Counts terminate calls made once process is live. Calls 1 to 3 run ProcessExit, and call 4
     * and later force terminateExecution.
     */
    private val terminateRequests = AtomicInteger(0)

    internal var loopTask: LoopTask? = null

    @Synchronized
    fun terminate() {
        // Before boot has set process there is nothing to send an exit through, so execution is
        // stopped directly.
        if (!::process.isInitialized) {
            runtime.terminateExecution()
            return
        }
        if (process.isReleased) return
        if (terminateRequests.incrementAndGet() >= 4) {
            runtime.terminateExecution()
            return
        }
        val exit = ProcessExit(this)
        // On a thread where this instance is current, ProcessExit runs at once. Elsewhere it is
        // queued through post, which refuses if the runtime is already released or exited.
        if (currentInstance.get() == this) {
            exit.run(runtime)
        } else {
            post(exit)
        }
    }

    @Synchronized
    fun post(c: V8Action): Boolean {
        if (released || exited) {
            Log.w("", "invalid runtime(exited=$exited, released=$released), do not run runnable: $c")
            return false
        }
        // The wrapper makes this instance current for the action and puts back the previous value
        // when the action returns, so nested instances on one thread keep the right owner.
        return runtime.post { runtime ->
            val previous = currentInstance.get()
            currentInstance.set(this)
            c.run(runtime)
            currentInstance.set(previous)
        }
    }

    @Synchronized
    override fun release() {
        // checkThread runs before anything is torn down, and setInvalid marks the runtime before
        // its handles are closed.
        runtime.checkThread()
        runtime.setInvalid()
        weakCallbacks.forEach { it.get()?.value = null }
        weakCallbacks.clear()

        // The isInitialized guards let release run even if boot never assigned these fields. The
        // isReleased checks stop a second close.
        if (::requireFunction.isInitialized && !requireFunction.isReleased) {
            requireFunction.close()
        }
        if (::process.isInitialized && !process.isReleased) {
            process.close()
        }
        // The fd is unregistered while the runtime pointer is still open, because removal uses
        // that pointer. The runtime itself is closed last.
        loopTask?.removeFd()
        loopTask = null
        lormeRexGlobal.close()
        if (!runtime.isReleased) {
            runtime.close()
        }
        currentInstance.set(null)
        released = true
    }

    override fun close() {
        release()
    }

    /**
     * Accepts null and does nothing in that case.
     */
    fun dispose(releasable: Releasable?) {
        releasable?.release()
    }

    /**
     * Runs the boot script with process, require and getters of the built-in objects and the Java
     * bridge host; it installs emitNodeEventJson.
     */
    internal fun boot() {
        // Each call of this getter wraps a new BuiltInObjects for the script.
        val builtIns = V8Function(runtime) { _ -> runtime.javaBridge.wrapObject(lormeRexGlobal.BuiltInObjects(this)) }
        val javaHost = V8Function(runtime) { _ -> runtime.javaBridge.host }
        // process and requireFunction must already be assigned; reading an unset lateinit property
        // throws.
        val init = init(runtime.v8RuntimePtr, bootScript.value)
        // The script receives arguments by position: process, require, built-ins getter, Java host
        // getter.
        V8Array(runtime).use { args ->
            args.push(process)
            args.push(requireFunction)
            args.push(builtIns)
            args.push(javaHost)
            init.call(null, args)
        }
        // The boot function and the two getter handles are released right after the call; the args
        // array is closed by use.
        dispose(init)
        dispose(builtIns)
        dispose(javaHost)
    }

    /**
     * Pumps the loop without blocking the looper thread. It steps on fd readiness or on a timer,
     * and reports the end once through errorHandler.
     */
    internal inner class LoopTask(looper: Looper, private val errorHandler: (Throwable?) -> Unit) {
        /**
         * -1 marks that no fd is registered.
         */
        private var fd = -1
        /**
         * One shared Runnable serves both the fd callback and the timer, so removeCallbacks can
         * cancel a pending timer.
         */
        private val wakeup = Runnable { step() }
        private val handler = Handler(looper)
        private var state: LoopState = LoopState.Pending

        fun removeFd() {
            if (fd > 0) {
                removeLooperFd(runtime.v8RuntimePtr, fd)
                fd = -1
            }
        }

        private fun pumpEventLoop(): Boolean {
            runtime.checkThread()
            // Unlike the companion pumpEventLoop, this uses the no-wait turn, so a step never
            // blocks the looper.
            if (runEventLoopNoWait(runtime.v8RuntimePtr)) {
                return true
            }
            if (!drainTasks(runtime.v8RuntimePtr) && !emitProcessBeforeExit(runtime.v8RuntimePtr)) {
                emitProcessExit(runtime.v8RuntimePtr)
                return false
            }
            return true
        }

        private fun schedule() {
            val result = addLooperFd(runtime.v8RuntimePtr, fd, wakeup)
            // result[0] is the registered fd, which removeFd unregisters.
            fd = result[0]
            if (result[1] > 0) {
                handler.removeCallbacks(wakeup)
                handler.postDelayed(wakeup, result[1].toLong())
            }
        }

        fun step() {
            // Once the state is Done or Failed, any late fd or timer wakeup does nothing.
            if (state !is LoopState.Pending) return

            val nextState = try {
                if (pumpEventLoop()) LoopState.Pending else LoopState.Done
            } catch (error: Throwable) {
                LoopState.Failed(error)
            }

            // The state is Pending on entry, so it changes only to Done or Failed. errorHandler is
            // therefore called once: with null on a normal end, or with the error.
            if (state != nextState) {
                state = nextState
                when (nextState) {
                    LoopState.Done -> {
                        removeFd()
                        errorHandler(null)
                    }

                    is LoopState.Failed -> {
                        removeFd()
                        errorHandler(nextState.throwable)
                    }

                    LoopState.Pending -> Unit
                }
            }

            // The fd is registered again and the timer re-armed only while more turns are
            // expected.
            if (state is LoopState.Pending) {
                schedule()
            }
        }
    }

    private sealed interface LoopState {
        data object Pending : LoopState
        data object Done : LoopState
        class Failed(val throwable: Throwable) : LoopState
    }

    /**
     * Serves as the lazy initializer for bootScript.
     */
    private object BootScriptLoader : () -> String {
        override fun invoke(): String {
            return try {
                PFiles.readAsset(AppContext.get().assets, "v8/v8autojs.js")
            } catch (error: Throwable) {
                ""
            }
        }
    }
}
