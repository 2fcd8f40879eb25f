/*
 * Every level goes through write, which builds one message, sends it to the platform log under the
 * tag GlobalConsole and appends it with a timestamp to the file under the app's files directory.
 */
package com.pridavo.lormerex.core.console

import android.util.Log
import appcontext.AppContext
import com.pridavo.lormerex.runtime.api.Console
import org.apache.log4j.Level
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app-wide console: besides the platform log, appends lines
 * `yyyy-MM-dd HH:mm:ss.SSS/LEVEL: message` to the log file that FileConsoleView shows.
 */
class GlobalConsole : Console {
    companion object {
        @JvmStatic
        fun getLogFilePath(): String = File(AppContext.get().filesDir, "logs/log.txt").path
    }

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun log(data: Any?, vararg options: Any?) = write(Level.DEBUG, Log.DEBUG, data, options)

    override fun info(data: Any?, vararg options: Any?) = write(Level.INFO, Log.INFO, data, options)

    override fun warn(data: Any?, vararg options: Any?) = write(Level.WARN, Log.WARN, data, options)

    override fun error(data: Any?, vararg options: Any?) = write(Level.ERROR, Log.ERROR, data, options)

    /**
     * Synchronized because SimpleDateFormat is not thread-safe, and so lines from different
     * threads don't interleave in the file.
     */
    @Synchronized
    private fun write(level: Level, priority: Int, data: Any?, options: Array<out Any?>) {
        // Arguments are joined by spaces, throwables as stack traces and null as null, so log("a",
        // 1) writes a 1.
        val message = (listOf(data) + options).joinToString(" ") {
            if (it is Throwable) Log.getStackTraceString(it) else it.toString()
        }
        Log.println(priority, "GlobalConsole", message)
        val file = File(getLogFilePath())
        file.parentFile?.mkdirs()
        file.appendText("${dateFormat.format(Date())}/$level: $message\n")
    }
}
