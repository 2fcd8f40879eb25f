/*
 * Resolves the given resolver with the string that a WebView evaluation reports, null included.
 */
package com.pridavo.widget

import android.webkit.ValueCallback

import promise.Resolver

class EvaluateCallback(private val resolver: Resolver<Any?>) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        resolver.resolve(value)
    }
}
