package org.lormerex.autojspro.v8.api.util

import androidx.annotation.Keep
import org.lormerex.autojspro.v8.j2v8.V8Value

/**
 * Lets a script keep one of its own values inside Java; reading value gives the script that value
 * back unchanged.
 */
@Keep
class V8ValueHolder(val value: V8Value)
