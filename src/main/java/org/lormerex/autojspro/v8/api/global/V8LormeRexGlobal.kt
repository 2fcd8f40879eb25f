/*
 * Exposes a set of Kotlin helper objects to a V8 script runtime: datastore creation, OpenCV mat
 * searches and conversion, script engine control, Glide image loading, floating windows and
 * foreground-service toggling. BuiltInObjects builds one instance of each helper, plus its own
 * copy of the shared property map, and hands them to a script as one bundle. The outer class holds
 * the Android context, the current engine and the JS host and emit handles, and releases those
 * handles in close(). It also keeps a map keyed by activity name that works in either call order:
 * callbacks registered through whenActivityCreated before the script calls onLoaded are queued and
 * run when onLoaded arrives, and callbacks registered afterwards run at once with the stored
 * function.
 */
package org.lormerex.autojspro.v8.api.global

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.annotation.Keep

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

import com.mx.mx.FloatyService
import com.mx.mx.ForegroundService
import com.mx.mx.NotificationBroadcastReceiver
import com.mx.mx.NotificationListenerService
import com.pridavo.lormerex.core.image.CvExt
import com.pridavo.lormerex.core.ui.aapt.Aapt2
import com.pridavo.lormerex.engine.ScriptEngine
import com.pridavo.lormerex.execution.ExecutionConfig
import com.pridavo.lormerex.execution.ScriptExecution
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.execution.ExecutionConfigKt
import com.pridavo.lormerex.runtime.api.Images
import com.pridavo.lormerex.script.ScriptSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

import lantato.V8Runtime

import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.api.accessibility.AccessibilityGlobals
import org.lormerex.autojspro.v8.api.app.ApplicationGlobals
import org.lormerex.autojspro.v8.api.datastore.Datastore
import org.lormerex.autojspro.v8.internal.ui.V8AndroidContext
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.opencv.android.Utils
import org.opencv.core.Point

import appcontext.AppContext

import engines.Engines
import org.lormerex.autojspro.v8.api.ui.FloatyWindow
import app.datastore.DataStoreRegistry
import util.Callback

class V8LormeRexGlobal(plutoJS: PlutoJS) {

    companion object {
        /**
         * Shared by every instance. Each BuiltInObjects takes a HashMap copy of it, so writes a
         * script makes to its properties stay in that copy and never reach this map or other
         * runtimes.
         */
        private val globalProperties = ConcurrentHashMap<String, Any?>().apply {
            // Values are fully qualified class names taken from the class objects, so they track
            // any rename of those classes.
            put("class.notification_broadcast_receiver", NotificationBroadcastReceiver::class.java.name)
            put("class.notification_listener_service", NotificationListenerService::class.java.name)
        }
    }

    @Keep
    inner class DatastoreManager {

        /**
         * Looks up the store by name through the registry using the outer context, then wraps it
         * together with the name and the key, which may be null.
         */
        fun createDatastore(name: String, key: ByteArray?): Datastore {
            val dataStore = DataStoreRegistry.getDataStore(androidContext, name)
            return Datastore(dataStore, name, key)
        }

        fun newOp(opType: Int, key: String?, value: String?): Datastore.Operation {
            return Datastore.Operation(opType, key, value)
        }
    }

    @Keep
    class Imgproc {

        /**
         * The mat is given as a decimal string holding a native address, and toLong throws
         * NumberFormatException if it isn't numeric. The output bitmap is always ARGB_8888 at the
         * given size, and the false argument is OpenCV's premultiplyAlpha flag.
         */
        fun matToBitmap(addr: String, width: Int, height: Int): Bitmap {
            // Every entry point of this class calls this first because each one reaches native
            // OpenCV code.
            initIfNeeded()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            nMatToBitmap2.invoke(null, addr.toLong(), bitmap, false)
            return bitmap
        }

        /**
         * The mat address is parsed like in matToBitmap, and the rectangle, colour and similarity
         * are passed unchanged to native code, which produces the returned Point.
         */
        fun findColorOfMat(
            mat: String,
            x1: Int,
            y1: Int,
            x2: Int,
            y2: Int,
            color: Int,
            similarity: Int
        ): Point {
            initIfNeeded()
            return CvExt.nativeFindColorOfMat(
                mat.toLong(),
                x1,
                y1,
                x2,
                y2,
                color,
                similarity
            )
        }

        fun findMultiColorsOfMat(
            mat: String,
            firstColor: Int,
            points: Array<Any?>,
            x1: Int,
            y1: Int,
            x2: Int,
            y2: Int,
            similarity: Int,
            dir: Int,
            step: Int
        ): Point {
            initIfNeeded()
            // Points arrive from JS as boxed values. Each one is cast to Int in order, for example
            // [3, 4, 255] becomes intArrayOf(3, 4, 255), and a null or non-Int element makes the
            // cast throw before any native call.
            val intPoints = IntArray(points.size)
            points.forEachIndexed { index, point -> intPoints[index] = point as Int }
            return CvExt.nativeFindMultiColorsOfMat(
                mat.toLong(),
                firstColor,
                intPoints,
                x1,
                y1,
                x2,
                y2,
                similarity,
                dir,
                step
            )
        }

        fun initIfNeeded() {
            Images.initOpenCvIfNeeded()
        }

        /**
         * The private static method is looked up once, when the class loads, with the signature
         * (long, Bitmap, boolean). setAccessible allows the call, and invoke(null, ...) works
         * because the method is static.
         */
        companion object {
            // OpenCV's private native conversion, reached through reflection
            private val nMatToBitmap2 =
                Utils::class.java.getDeclaredMethod(
                    "nMatToBitmap2",
                    java.lang.Long.TYPE,
                    Bitmap::class.java,
                    java.lang.Boolean.TYPE
                ).apply { isAccessible = true }
        }

    }

    @Keep
    inner class EngineService {

        fun execute(task: ScriptExecutionTask): ScriptExecution {
            return Engines.execute(task)
        }

        fun newExecutionConfig(): ExecutionConfig {
            return ExecutionConfig()
        }

        /**
         * The cast only changes the static type and checks no element, so an engine with another
         * source type would fail later, where it is used.
         */
        @Suppress("UNCHECKED_CAST")
        fun getRunningEngines(): Set<ScriptEngine<ScriptSource>> {
            return Engines.engineManager.engines as MutableSet<ScriptEngine<ScriptSource>>
        }

        fun stopAll(ignoreThisEngine: Boolean) {
            // true calls stopAllAndToast, false calls stopAll.
            if (ignoreThisEngine) {
                Engines.stopAllAndToast()
            } else {
                Engines.stopAll()
            }
        }

        fun myEngine(): ScriptEngine<*>? {
            // Returns the outer engine field, which is null until something assigns it.
            return engine
        }

        fun handler(): V8Runtime.Handler {
            // Uses the outer plutoJS; unlike UI, this class has no plutoJS of its own.
            return plutoJS.runtime.runtimeHandler
        }

        fun executor(): Executor {
            return plutoJS.runtime.runtimeExecutor
        }
    }

    @Keep
    inner class UI(private val plutoJS: PlutoJS) {
        /**
         * Created on the first access and then reused, with Kotlin's default synchronized lazy.
         */
        val aapt2: Aapt2 by lazy {
            Aapt2.createAapt2(
                AppContext.get(),
                false
            )
        }

        /**
         * The callback gets the GlideException, possibly null, on failure and null on success.
         * Both listener methods return false so Glide still runs its normal target handling and
         * puts the image into the view.
         */
        fun loadImageInto(imageView: ImageView, uri: String, callback: Callback<Throwable>) {
            Glide.with(imageView)
                .asDrawable()
                .load(uri)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        callback.call(e)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        callback.call(null)
                        return false
                    }
                })
                .into(imageView)
        }

        /**
         * Failures are reported by the listener. Success is reported by the custom target, which
         * receives the resource only because the listener's onResourceReady returns false. The
         * target never puts the drawable on the view; the view only supplies lifecycle and sizing.
         */
        fun loadImageDrawable(
            view: View,
            uri: String,
            callback: (Drawable?, Throwable?) -> Drawable?
        ) {
            val requestBuilder = Glide.with(view)
                .asDrawable()
                .load(uri)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        callback.invoke(null, e)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                })

            requestBuilder.into(object : CustomViewTarget<View, Drawable>(view) {
                // Left empty because the listener has already passed the error to the callback, so
                // each failure is reported once.
                override fun onLoadFailed(errorDrawable: Drawable?) {}

                override fun onResourceCleared(placeholder: Drawable?) {}

                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    callback.invoke(resource, null)
                }
            })
        }

        /**
         * Same split as loadImageDrawable, decoded as a Bitmap: errors come from the listener and
         * the image from the target.
         */
        fun loadImageBitmap(
            view: View,
            uri: String,
            callback: (Bitmap?, Throwable?) -> Drawable?
        ) {
            val requestBuilder = Glide.with(view)
                .asBitmap()
                .load(uri)
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>,
                        isFirstResource: Boolean
                    ): Boolean {
                        callback.invoke(null, e)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        model: Any,
                        target: Target<Bitmap>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                })

            requestBuilder.into(object : CustomViewTarget<View, Bitmap>(view) {
                override fun onLoadFailed(errorDrawable: Drawable?) {}

                override fun onResourceCleared(placeholder: Drawable?) {}

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    callback.invoke(resource, null)
                }
            })
        }

        fun cancelImageRequest(view: View) {
            // Cancels any pending request aimed at the view and frees the resource it holds.
            Glide.with(view).clear(view)
        }

        fun clearMemoryCache() {
            // Glide requires clearMemory to run on the main thread.
            Glide.get(androidContext).clearMemory()
        }

        fun clearDiskCache() {
            // Glide forbids clearDiskCache on the main thread, so it runs on the IO dispatcher and
            // returns before the clearing finishes.
            GlobalScope.launch(Dispatchers.IO) {
                Glide.get(androidContext).clearDiskCache()
            }
        }

        fun addFloatyWindow(window: FloatyWindow) {
            FloatyService.addWindow(window)
        }

        fun onLoaded(activityName: String, callback: V8Function) {
            val state = activityCallbacks[activityName]
            // twin gives a separate handle to the same JS function that lives past this call. This
            // one handle is given to the queued callbacks and then stored, and it is released only
            // by a later onLoaded or by close().
            val invokeCallback = callback.twin()
            // Example: whenActivityCreated("Main", a) and then onLoaded("Main", f) runs a(f') here
            // and stores Loaded(f'). A later whenActivityCreated("Main", b) then runs b(f') at
            // once.
            if (state is ActivityCallbackState.PendingCallbacks) {
                state.callbacks.forEach {
                    it.invoke(invokeCallback)
                }
            }
            // A second onLoaded for the same name replaces the earlier handle and closes it.
            if (state is ActivityCallbackState.LoadedCallback) {
                state.function.close()
            }
            activityCallbacks[activityName] = ActivityCallbackState.LoadedCallback(invokeCallback)
        }
    }

    @Keep
    inner class BuiltInObjects(plutoJS: PlutoJS) {
        fun version(): String {
            return "Pro 9.3.11-0"
        }

        fun isReleaseMode(): Boolean {
            // true only when an engine exists, its "execution.config" tag is an ExecutionConfig,
            // and isRelease returns true; every other case gives false.
            return (engine?.getTag("execution.config") as? ExecutionConfig)?.let { ExecutionConfigKt.isRelease(it) } == true
        }

        val ui = UI(plutoJS)
        val accessibilityGlobals = AccessibilityGlobals(plutoJS)
        /**
         * The qualified this selects the outer V8AndroidContext, exposed here under the Context
         * type.
         */
        val androidContext: Context = this@V8LormeRexGlobal.androidContext
        val application = AppContext.get()
        val applicationGlobals = ApplicationGlobals(plutoJS)
        val properties = HashMap(globalProperties)
        val engineService = EngineService()
        val scriptService = ScriptService()
        val imgproc = Imgproc()
        val datastoreManager = DatastoreManager()
    }

    @Keep
    class ScriptService {
        private val service
            get() = ForegroundService.instance

        fun setForeground(foreground: Boolean) {
            service?.setForegroundEnabled(foreground)
        }
    }

    /**
     * JvmField exposes this as a plain field with no getter.
     */
    @JvmField val androidContext: V8AndroidContext = V8AndroidContext(AppContext.get())

    /**
     * Must be assigned before close() uses it; close() checks isInitialized so it can run even if
     * it never was.
     */
    lateinit var host: V8Object
    var engine: ScriptEngine<*>? = null
    lateinit var emit: V8Function
    val plutoJS = plutoJS

    fun close() {
        // emit is closed only inside this check, together with host.
        if (this::host.isInitialized) {
            host.close()
            emit.close()
        }

        // Only loaded entries own a V8 handle. Pending entries hold Kotlin lambdas and have
        // nothing to release.
        activityCallbacks.forEach { (_, state) ->
            if (state is ActivityCallbackState.LoadedCallback) {
                state.function.close()
            }
        }
    }

    private val activityCallbacks = HashMap<String, ActivityCallbackState>()

    fun whenActivityCreated(activityName: String, callback: (V8Function) -> Unit) {
        when (
            val state = activityCallbacks.getOrPut(activityName) {
                ActivityCallbackState.PendingCallbacks()
            }
        ) {
            is ActivityCallbackState.LoadedCallback -> callback(state.function)
            is ActivityCallbackState.PendingCallbacks -> state.callbacks.add(callback)
        }
    }

    /**
     * Each activity name is in one of two states: waiting with queued callbacks, or loaded with
     * the function those callbacks receive.
     */
    private sealed interface ActivityCallbackState {
        class LoadedCallback(val function: V8Function) : ActivityCallbackState
        class PendingCallbacks(val callbacks: ArrayList<(V8Function) -> Unit> = arrayListOf()) : ActivityCallbackState
    }

}
