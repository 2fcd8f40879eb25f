package com.pridavo.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.pridavo.event.CoroutineSyncEventHost
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import org.json.JSONObject
import promise.Resolver

/**
 * A WebView whose pages emit events to the app through the `$events` interface:
 * `$events.emit(name, JSON.stringify(args))`. Events marked sync in [eventHost] reach
 * [syncWebViewEventCallback] on the calling thread and return its result; others reach
 * [webViewEventCallback] on the main thread.
 */
abstract class EventWebView : WebView {
    interface WebViewEventCallback {
        fun onWebViewEvent(event: CoroutineSyncEventHost.Event)
    }

    interface SyncWebViewEventCallback {
        fun onSyncWebViewEvent(event: CoroutineSyncEventHost.Event)
    }

    companion object {
        /** The SDK script pages may be given; none is bundled, so it completes with null. */
        val LORMEREX_SDK_JS: Deferred<String?> = CompletableDeferred<String?>(value = null)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)
    @Suppress("DEPRECATION")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) :
            super(context, attrs, defStyleAttr, privateBrowsing)

    var webViewEventCallback: WebViewEventCallback? = null
    var syncWebViewEventCallback: SyncWebViewEventCallback? = null
    val eventHost = CoroutineSyncEventHost(CoroutineScope(SupervisorJob() + Dispatchers.Main), WebViewEventHandler(this))

    init {
        eventHost.exceptionHandler = ErrorHandler(this)
        @Suppress("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        addJavascriptInterface(EventInterface(), "\$events")
    }

    inner class EventInterface {
        /** Emits event [name] with the items of the JSON array [args]; returns the listener's result as a string. */
        @JavascriptInterface
        fun emit(name: String, args: String?): String? {
            val array = JSONArray(args ?: "[]")
            val values = Array(array.length()) { i -> array.opt(i).takeUnless { it == JSONObject.NULL } }
            return eventHost.emitEvent<Any?>(name, *values).result?.toString()
        }
    }

    /** Runs [script] in the page; the promise resolves with its result as JSON text. */
    fun eval(script: String): Resolver<Any?> {
        val promise = newPromise()
        evaluateJavascript(script, EvaluateCallback(promise))
        return promise
    }

    /** [str] as a quoted JS string literal. */
    abstract fun escapeToStr(str: String?): String?

    abstract fun newPromise(): Resolver<Any?>

    abstract fun onError(throwable: Throwable)
}
