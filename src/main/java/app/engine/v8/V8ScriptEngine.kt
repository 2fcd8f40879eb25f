/*
 * Runs Node.js scripts on an embedded V8 runtime and connects it to the app's console, globals and
 * broadcasts. On first use startNodeScript builds the node arguments, creates the runtime and
 * hands over globals queued by put. Later calls schedule each new script on the existing runtime
 * through process.nextTick. The callbacks onRuntimeCreated and onRuntimeReady store the runtime,
 * route its messages to b, and set the working directory and module path. doExecution pumps the
 * event loop until it drains, then rethrows any stored error. init must run first so the bundled
 * modules are unpacked.
 */
package app.engine.v8

import android.content.Context
import android.os.Looper
import android.util.Log

import appcontext.AppContext

import com.pridavo.lormerex.core.boardcast.Broadcast
import com.pridavo.lormerex.core.pref.Pref
import com.pridavo.lormerex.engine.JavaScriptEngine
import com.pridavo.lormerex.execution.ExecutionConfig
import com.pridavo.lormerex.runtime.api.Console
import com.pridavo.lormerex.script.JavaScriptFileSource
import com.pridavo.lormerex.script.JavaScriptSource
import com.pridavo.pio.PFiles

import java.io.File
import java.lang.ref.WeakReference

import noderuntime.NodeRuntime
import noderuntime.NodeStartCallback
import lantato.ScriptExecutor

import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.RuntimeConfig
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.i_2
import org.lormerex.autojspro.v8.util.NativeLogger

class V8ScriptEngine(
    private val context: Context,
    private val console: Console,
    engineArgs: Map<String, Any?>
) : JavaScriptEngine(engineArgs), V8.d_2, PlutoJS.RuntimeListener, Broadcast.BroadcastReceiver, V8.e_2 {
    companion object {
        /**
         * All paths derive from the app's files directory, and ModuleInstaller.install deletes and
         * recopies v8Dir as a whole.
         */
        private val v8Dir = File(AppContext.get().filesDir, "v8")
        private val builtInModulesDir = File(v8Dir, "built_in_modules")
        private val esmLoaderFile = File(v8Dir, "lormerex-esm-loader.mjs")
        private val prefs = Pref.get()
        val moduleInstaller = ModuleInstaller()
        /**
         * Per-thread weak reference to the engine whose init ran on that thread; current() reads
         * it so native log lines reach that engine's console without keeping the engine alive.
         */
        private val currentEngine = ThreadLocal<WeakReference<V8ScriptEngine>>()
        const val builtInModulesPath = "v8/built_in_modules"
        /**
         * Volatile so the unlocked check in init sees a true value set by another thread; once it
         * is true, later inits skip the preference lookup.
         */
        @Volatile
        private var builtInModulesReady = false

        /**
         * Native log output goes to the console of the engine registered on the calling thread, or
         * to the Android log with an empty tag when that thread has none.
         */
        init {
            NativeLogger.INSTANCE.setLogger(object : NativeLogger.Logger {
                override fun log(message: String) {
                    val runtimeConsole = moduleInstaller.current()?.console
                    if (runtimeConsole != null) {
                        runtimeConsole.log(message)
                    } else {
                        Log.i("", message)
                    }
                }

                override fun error(message: String) {
                    val runtimeConsole = moduleInstaller.current()?.console
                    if (runtimeConsole != null) {
                        runtimeConsole.error(message)
                    } else {
                        Log.e("", message)
                    }
                }
            })
        }
    }

    var plutoJs: PlutoJS? = null
        private set
    /**
     * Holds globals put before the runtime exists; they are copied into the runtime when it is
     * created, and null values are never queued.
     */
    private val pendingGlobals = HashMap<String, Any?>()
    /**
     * Set by b for level 8 messages and consumed once by handleScriptError.
     */
    private var lastError: V8.b_2? = null

    /**
     * Requires a JavaScriptFileSource, otherwise the cast throws ClassCastException. The callback
     * runs before this method returns, with either the newly created runtime or the existing one.
     */
    fun startNodeScript(source: JavaScriptSource, callback: (PlutoJS) -> Unit) {
        val jsRuntime = plutoJs
        if (jsRuntime == null) {
            // A missing or non-list entry yields no extra arguments; the user's arguments come
            // before the flags added below.
            val nodeArgs = engineArgs["lormerex.node.args"] as? List<String> ?: emptyList()
            val args = ArrayList<String>(nodeArgs)
            var inspectHostPort = engineArgs["lormerex.inspect.host_port"]
            if (inspectHostPort == null) {
                val executionConfig = getTag("execution.config") as ExecutionConfig?
                if (executionConfig?.debug == true) {
                    inspectHostPort = "127.0.0.1:9229"
                }
            }
            inspectHostPort?.let {
                args.add("--inspect-brk=${inspectHostPort}")
            }
            args.add("--experimental-loader=${esmLoaderFile.absolutePath}")
            args.add("--no-warnings")
            args.add("--trace-uncaught")
            val file = (source as JavaScriptFileSource).file
            // hands the globals put before the runtime existed over to the new runtime
            val initializer = { runtime: NodeRuntime ->
                pendingGlobals.forEach { (name, value) -> runtime.putGlobal(name, value) }
            }
            // The lock on PlutoJS makes the check-then-set of currentInstance atomic, so two
            // engines starting together cannot both pass the one-runtime check.
            val created = synchronized(PlutoJS) {
                check(PlutoJS.currentInstance.get() == null) {
                    "only one node.js engine instance can be run at the same thread"
                }
                PlutoJS.initialize()
                val runtime = NodeRuntime(RuntimeConfig.DEFAULT, file.absolutePath, args.toTypedArray())
                initializer(runtime)
                val newJs = PlutoJS(runtime)
                PlutoJS.currentInstance.set(newJs)
                runtime.startNodeJS(NodeStartCallback(this, newJs, runtime))
                newJs
            }
            callback(created)
            return
        }
        val file = (source as JavaScriptFileSource).file
        // Reuse path: the runtime already exists, so the require function is fetched once and
        // cached on it.
        if (jsRuntime.requireFunction == null) {
            jsRuntime.requireFunction = jsRuntime.runtime["require"] as V8Function
        }
        // The ScriptExecutor is wrapped as a JS function and queued with process.nextTick, so the
        // new script runs on a later tick of the running event loop rather than inside this call.
        val function = V8Function(jsRuntime.runtime, ScriptExecutor(jsRuntime, file))
        var array: V8Array? = null
        try {
            array = V8Array(jsRuntime.runtime)
            array.push(function)
            jsRuntime.process.executeObjectFunction("nextTick", array)
        } finally {
            jsRuntime.dispose(jsRuntime.process)
            jsRuntime.dispose(array)
            jsRuntime.dispose(function)
        }
        callback(jsRuntime)
    }

    /**
     * Returns true and passes the error to onError when there is one. An initialization error of
     * the runtime takes priority over a stored level 8 message, and the message is cleared before
     * it is wrapped, so it is reported only once.
     */
    private inline fun handleScriptError(js: PlutoJS, onError: (Throwable) -> Unit): Boolean {
        try {
            js.initError?.let { throw it }
            lastError?.let {
                lastError = null
                throw V8ExecutionError(it)
            }
            return false
        } catch (e: Throwable) {
            onError(e)
            return true
        }
    }

    /**
     * Registers this engine for the current thread, then makes sure the bundled modules are
     * unpacked. A missing v8 directory always triggers a copy. Otherwise the stored marker is
     * compared with 9131100; an absent preference reads as -1 and forces a reinstall. The check is
     * repeated inside the lock, so a thread that waited skips an install another thread just
     * finished.
     */
    override fun init() {
        super.init()
        currentEngine.set(WeakReference(this))
        if (!v8Dir.exists()) {
            synchronized(moduleInstaller) {
                moduleInstaller.install(context)
                builtInModulesReady = true
                // The marker is written only after the copy returns, so a failed install is
                // retried by the next init.
                prefs.edit().putLong("built_in_modules_app_version", 9131100L).apply()
            }
        } else if (!builtInModulesReady) {
            if (9131100L == prefs.getLong("built_in_modules_app_version", -1L)) {
                builtInModulesReady = true
            } else {
                synchronized(moduleInstaller) {
                    if (!builtInModulesReady) {
                        if (9131100L == prefs.getLong("built_in_modules_app_version", -1L)) {
                            builtInModulesReady = true
                        } else {
                            moduleInstaller.install(context)
                            builtInModulesReady = true
                            prefs.edit().putLong("built_in_modules_app_version", 9131100L).apply()
                        }
                    }
                }
            }
        }
    }

    /**
     * Before the runtime exists, the value is queued in pendingGlobals and a null value is
     * dropped; once the runtime exists, nulls are passed to it as well.
     */
    override fun put(name: String, value: Any?) {
        plutoJs?.apply {
            runtime.putGlobal(name, value)
        } ?: run {
            if (value != null) {
                pendingGlobals[name] = value
            }
        }
    }

    /**
     * Builds "Message: c (b:e:f)" with d on the next line and routes the text by level; level 8
     * goes to the Android log instead of the console, and any other level is ignored.
     */
    override fun b(message: V8.b_2) {
        val text = "Message: ${message.c} (${message.b}:${message.e}:${message.f})\n${message.d}"
        // message levels: 2 log, 4 info, 8 error, 16 warning
        when (message.a) {
            2 -> console.log(text)
            4 -> console.info(text)
            8 -> {
                Log.e("", text)
                // rethrown once the event loop has finished
                lastError = message
            }
            16 -> console.warn(text)
        }
    }

    /**
     * Errors of type i_2 are printed with their toJSDetailString text, and any other throwable is
     * passed to the console as is.
     */
    override fun c(error: Throwable) {
        when (error) {
            is i_2 -> console.error(error.toJSDetailString())
            else -> console.error(error)
        }
    }

    /**
     * The callback runs inside startNodeScript, so the event loop is started and pumped on this
     * thread, with a thread check each round, until pumpEventLoop returns false. Any stored error
     * is then thrown out of this method; otherwise it returns Unit.
     */
    override fun doExecution(scriptSource: JavaScriptSource): Any? {
        startNodeScript(scriptSource) { jsRuntime: PlutoJS ->
            jsRuntime.runtime.checkThread()
            PlutoJS.startEventLoop(jsRuntime.runtime.getV8RuntimePtr())
            do {
                jsRuntime.runtime.checkThread()
            } while (PlutoJS.pumpEventLoop(jsRuntime.runtime.getV8RuntimePtr()))
            handleScriptError(jsRuntime) { throw it }
        }
        return Unit
    }

    override fun emit(eventName: String, vararg args: Any?) {
        throw UnsupportedOperationException()
    }

    /**
     * Does nothing while there is no runtime. Otherwise it calls emitNodeEventJson with the event
     * name and the serialized arguments through runOrPost, and use closes the argument array.
     */
    override fun emitJson(eventName: String, json: Array<String>) {
        plutoJs?.let { js ->
            js.runtime.runOrPost {
                V8Array(js.runtime).use { args ->
                    args.push(eventName)
                    args.push(json)
                    js.runtime.executeVoidFunction("emitNodeEventJson", args)
                }
            }
        }
    }

    override fun getConsole(): Console {
        return console
    }

    /**
     * The engine thread is interrupted only when it is not the main looper's thread; the runtime
     * is then terminated if one exists.
     */
    override fun forceStop() {
        if (thread != Looper.getMainLooper().thread) {
            thread?.interrupt()
        }
        plutoJs?.terminate()
    }

    /**
     * Storing the runtime switches put to direct writes and startNodeScript to its reuse path, and
     * setting the listener routes runtime messages to b.
     */
    override fun onRuntimeCreated(js: PlutoJS, runtime: NodeRuntime, process: V8Object, require: V8Function) {
        plutoJs = js
        js.messageHandler.listener = this
    }

    override fun onBroadcast(
        eventName: String,
        args: Array<out Any>,
        serializer: Broadcast.BroadcastSerializer
    ): Boolean {
        // The serialized arguments are forwarded to the script side, and the broadcast is always
        // reported as handled.
        emitJson(eventName, serializer.searialize(args))
        return true
    }

    /**
     * The thread-local entry is cleared only while it still points at this engine, so a newer
     * engine registered on the same thread stays in place.
     */
    override fun onDestroy() {
        super.onDestroy()
        Broadcast.unregisterListener(this)
        plutoJs?.release()
        currentEngine.apply {
            if (get()?.get() == this@V8ScriptEngine) {
                set(null)
            }
        }
    }

    /**
     * Runs once the runtime is up. It fixes process.execPath to 'node', changes to the
     * execute_path tag directory when that is non-empty, and points NODE_PATH at the built-in
     * modules. Backslashes are escaped before quotes, so C:\a'b becomes C:\\a\'b; the other order
     * would double the backslash added for the quote.
     */
    override fun onRuntimeReady(js: PlutoJS, runtime: NodeRuntime, process: V8Object, require: V8Function) {
        // escaped for use inside the single-quoted JS literal below
        val cwd = (getTag("execute_path") as String? ?: "")
            .replace("\\", "\\\\")
            .replace("'", "\\'")
        val code = """
                    (function() {
                        Object.defineProperty(process, "execPath", {
                          configurable: false,
                          enumerable: true,
                          get: function () { return 'node' }
                        });
                        const cwd = '$cwd'
                        if (cwd) {
                            process.chdir(cwd)
                        }
                        process.env.NODE_PATH = '${builtInModulesDir.path}:${builtInModulesDir.path}/node_modules';
                    })();
                """.trimIndent()
        // A failing setup script is only reported to the console, and the broadcast listener is
        // registered either way.
        try {
            runtime.executeVoidScript(code)
        } catch (e: Throwable) {
            console.error("Initialize engine failed:", e)
        }
        Broadcast.registerListener(this)
    }

    /**
     * install wipes v8Dir and copies the bundled v8 asset directory back in full. current returns
     * the engine registered on the calling thread, or null when there is none or it has been
     * collected.
     */
    class ModuleInstaller {
        fun install(context: Context) {
            if (v8Dir.exists()) {
                v8Dir.deleteRecursively()
            }
            v8Dir.mkdirs()
            PFiles.copyAssetDir(context.assets, "v8", v8Dir.path, null)
        }

        fun current(): V8ScriptEngine? {
            return currentEngine.get()?.get()
        }
    }
}
