/*
 * Looks up the current process name and whether the runtime is 64-bit, using public APIs on newer
 * Android releases and reflection on older ones. The name is cached in a volatile field once
 * found, and the 64-bit flag is computed lazily, once.
 */
package app.runtime

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build

object ProcessUtils {
    @Volatile
    var processName: String? = null

    fun getProcessName(context: Context): String {
        processName?.let { return it }
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            try {
                val method = Class.forName("android.app.ActivityThread").getDeclaredMethod("currentProcessName")
                method.invoke(null) as String
            } catch (e: Throwable) {
                e.printStackTrace()
                val pid = android.os.Process.myPid()
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // As a last resort this pid is matched among the running processes; a missing list
                // or no match yields null.
                am.runningAppProcesses?.find { it.pid == pid }?.processName
            }
        }
        // Only a found name is cached, so a failed lookup is retried on the next call while this
        // call returns an empty string.
        if (name != null) processName = name
        return name ?: ""
    }

    val is64Bit: Boolean by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.os.Process.is64Bit()
        } else try {
            val vmRuntimeClass = Class.forName("dalvik.system.VMRuntime")
            val getRuntime = vmRuntimeClass.getDeclaredMethod("getRuntime")
            val is64Bit = vmRuntimeClass.getDeclaredMethod("is64Bit")
            is64Bit.invoke(getRuntime.invoke(null)) as? Boolean ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
