/*
 * A runtime configuration with no settings; DEFAULT is one shared instance.
 */
package org.lormerex.autojspro.v8

class RuntimeConfig {
    companion object {
        @JvmField
        val DEFAULT = RuntimeConfig()
    }
}
