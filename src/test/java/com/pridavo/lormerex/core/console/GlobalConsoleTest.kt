/*
 * Checks that entries logged through the global console appear in a FileConsoleView that was given
 * no log file. A plain log call with two arguments and an error call with an exception each add
 * one row. The test pumps the main looper for up to 300 rounds until the list has at least two
 * rows.
 */
package com.pridavo.lormerex.core.console

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import com.pridavo.lormerex.LormeRex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GlobalConsoleTest {
    @Test
    fun consoleViewShowsWhatTheGlobalConsoleLogged() {
        val console = LormeRex.getInstance().globalConsole
        console.log("started", 1)
        console.error(IllegalStateException("bad"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FileConsoleView(activity)
        activity.setContentView(view)
        val list = view.findViewById<RecyclerView>(R.id.logList)
        var tries = 0
        while (list.childCount < 2 && tries++ < 300) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        val texts = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        assertEquals(2, texts.size)
        // The arguments to log are joined with a space, and a plain log call shows the D level.
        assertTrue(texts[0], texts[0].endsWith("/D: started 1"))
        // An error entry shows the exception's toString, followed by its stack trace lines, each
        // beginning with a tab and "at ".
        assertTrue(texts[1], texts[1].contains("/E: java.lang.IllegalStateException: bad\n\tat "))
    }
}
