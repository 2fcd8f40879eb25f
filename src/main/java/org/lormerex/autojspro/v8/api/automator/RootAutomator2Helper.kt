/*
 * Builds a RootAutomator2 for scripts behind a promise on the current PlutoJS runtime. It fetches
 * the class path from its provider before constructing the automator with the given shell options.
 */
package org.lormerex.autojspro.v8.api.automator

import androidx.annotation.Keep
import com.pridavo.lormerex.core.inputevent.RootAutomator2
import com.pridavo.lormerex.core.shell.ShellOptions
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.util.V8Promise

@Keep
object RootAutomator2Helper {
    @JvmStatic
    fun create(options: ShellOptions): V8Promise {
        return V8Promise(PlutoJS.requireCurrent().runtime) {
            val classPath = RootAutomator2.classPathProvider.getAsync()
            RootAutomator2(classPath, options)
        }
    }
}
