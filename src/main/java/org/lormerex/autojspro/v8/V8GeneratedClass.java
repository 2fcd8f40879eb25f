/*
 * Marker interface with no members, kept by @Keep.
 */
package org.lormerex.autojspro.v8;

import androidx.annotation.Keep;

@Keep
public interface V8GeneratedClass {
}
