package com.pridavo.lormerex.core.pref

import android.content.Context
import android.content.SharedPreferences
import appcontext.AppContext

/**
 * The app's default shared preferences and the settings read from them.
 */
object Pref {
    fun get(): SharedPreferences {
        val context = AppContext.get()
        return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    /** How much of the log file the console reads at first, in KB. */
    fun getConsoleInitialReadFileSize(): Int = get().getInt("key_console_initial_read_file_size", 100)

    fun getConsoleMaxLogCount(): Int = get().getInt("key_console_max_log_count", 1000)
}
