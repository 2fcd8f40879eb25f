/*
 * Exposes accessibility features to scripts as promise-returning calls: getting the accessibility
 * service, capturing a display screenshot and clearing the accessibility cache. getServiceAsync
 * resolves at once when a service instance already exists. Otherwise it hands a ServiceCallback to
 * the service's enable-callback registry and keeps it in getServiceCallbacks until it fires and
 * removes itself. takeScreenshot runs in a coroutine launched on the runtime. It suspends until
 * the platform screenshot callback reports back, then resolves with a bitmap wrapped around the
 * screenshot's hardware buffer.
 */
package org.lormerex.autojspro.v8.api.accessibility

import accessibility.AccessibilityCache
import android.accessibilityservice.AccessibilityService.ScreenshotResult
import android.accessibilityservice.AccessibilityService.TakeScreenshotCallback
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import callback.ValueReceiver
import com.pridavo.lormerex.LormeRex
import com.pridavo.lormerex.core.accessibility.AccessibilityBridge
import com.pridavo.view.accessibility.AccessibilityService
import kotlinx.coroutines.launch
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.util.V8Promise
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@Keep
class AccessibilityGlobals(private val plutoJS: PlutoJS) {
    /**
     * Read from the LormeRex singleton on every access rather than cached, so it reflects whatever
     * bridge that instance holds at call time.
     */
    val bridge: AccessibilityBridge
        get() = LormeRex.getInstance().accessibilityBridge

    /**
     * Looked up anew on each access and null while no service instance exists.
     */
    val service: AccessibilityService?
        get() = AccessibilityService.getInstance()

    /**
     * Pending service callbacks: one is added only when registration succeeds, and it removes
     * itself in call once the service is delivered.
     */
    private val getServiceCallbacks = ArrayList<ServiceCallback>()

    fun getServiceAsync(): V8Promise {
        val service = AccessibilityService.getInstance()
        if (service != null) return V8Promise(plutoJS.runtime).also { promise ->
            promise.resolve(service)
        }
        val callback = ServiceCallback()
        if (AccessibilityService.registerEnableCallback(callback)) {
            getServiceCallbacks += callback
        }
        return callback.promise
    }

    /**
     * The platform screenshot API used below needs API level R or higher.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun takeScreenshot(service: AccessibilityService,
                       displayId: Int): V8Promise {
        val promise = V8Promise(plutoJS.runtime)
        plutoJS.runtime.launch {
            val screenshot: ScreenshotResult
            try {
                screenshot = suspendCoroutine { cont ->
                    val handler = Handler(Looper.getMainLooper())
                    service.takeScreenshot(displayId,
                        { runnable -> handler.post(runnable) },
                        object : TakeScreenshotCallback {
                            override fun onSuccess(result: ScreenshotResult) {
                                cont.resume(result)
                            }

                            override fun onFailure(error: Int) {
                                // Resuming with an exception makes suspendCoroutine throw, so the
                                // catch below rejects the promise instead of resolving it.
                                cont.resumeWithException(Exception())
                            }
                        })
                }
            } catch (e: Exception) {
                promise.reject(e)
                // Returning here ensures the unassigned screenshot is never read after a failure.
                return@launch
            }
            // The bitmap keeps its own reference, so the screenshot's buffer is closed after wrapping.
            val bitmap = screenshot.hardwareBuffer.use { Bitmap.wrapHardwareBuffer(it, screenshot.colorSpace) }
            promise.resolve(bitmap)
        }
        return promise
    }

    fun clearCache() {
        AccessibilityCache.clear()
    }

    inner class ServiceCallback : ValueReceiver<AccessibilityService> {
        val promise = V8Promise(plutoJS.runtime)

        /**
         * Resolves the pending promise with the enabled service first, then drops this callback
         * from the pending list.
         */
        override fun call(instance: AccessibilityService) {
            promise.resolve(instance)
            getServiceCallbacks -= this
        }
    }
}
