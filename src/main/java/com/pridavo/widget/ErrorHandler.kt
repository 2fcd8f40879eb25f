/*
 * Forwards any Throwable it is invoked with to the view's onError.
 */
package com.pridavo.widget

class ErrorHandler(private val view: EventWebView) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        view.onError(e)
    }
}
