/*
 * Routes an event to the view's asynchronous or synchronous callback according to its sync flag.
 * It returns false when the matching callback is unset and true after calling it.
 */
package com.pridavo.widget

import com.pridavo.event.CoroutineSyncEventHost

class WebViewEventHandler(private val view: EventWebView) : (CoroutineSyncEventHost.Event) -> Boolean {
    override fun invoke(event: CoroutineSyncEventHost.Event): Boolean {
        if (!event.sync) {
            val callback = view.webViewEventCallback ?: return false
            callback.onWebViewEvent(event)
        } else {
            val callback = view.syncWebViewEventCallback ?: return false
            callback.onSyncWebViewEvent(event)
        }
        return true
    }
}
