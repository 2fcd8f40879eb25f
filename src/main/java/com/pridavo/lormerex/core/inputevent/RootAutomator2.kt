package com.pridavo.lormerex.core.inputevent

import appcontext.AppContext
import com.pridavo.lormerex.core.shell.ShellOptions

/**
 * Injects input through a helper process started from [classPath] with root. Root input injection
 * is a device service; here it only holds what it was created with.
 */
class RootAutomator2(val classPath: String, val options: ShellOptions) {
    companion object {
        val classPathProvider = ClassPathProvider()
    }

    class ClassPathProvider {
        /** The app's own APK, which holds the helper's classes. */
        suspend fun getAsync(): String = AppContext.get().applicationInfo.sourceDir
    }
}
