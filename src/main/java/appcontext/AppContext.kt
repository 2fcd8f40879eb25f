package appcontext

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The application context, taken from the process's current Application, and a way to run work on
 * the main thread.
 */
object AppContext {
    @SuppressLint("PrivateApi")
    private val currentApplication = Class.forName("android.app.ActivityThread").getMethod("currentApplication")

    @JvmStatic
    fun get(): Context = currentApplication.invoke(null) as Context

    @JvmStatic
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
