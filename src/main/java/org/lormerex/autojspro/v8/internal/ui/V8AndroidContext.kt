/*
 * Wraps a Context and carries an optional asset manager, which stays null until set.
 */
package org.lormerex.autojspro.v8.internal.ui

import android.content.Context
import android.content.ContextWrapper
import app.usage.DynamicAssetManager

class V8AndroidContext(base: Context) : ContextWrapper(base) {
    var dynamicAssetManager: DynamicAssetManager? = null
}
