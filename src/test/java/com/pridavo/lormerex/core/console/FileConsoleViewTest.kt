/*
 * Tests FileConsoleView as it reads a log file. Each test writes test.log in the app's files
 * directory, shows the view in an activity and pumps the main looper until the rows of its
 * RecyclerView match the expected texts. Each entry starts with a line of the form "date
 * time/LEVEL: message". A row drops the year and shortens the level to its first letter, and
 * indented lines join the entry above them. The tests cover appended lines, the level filter,
 * colors, clear and reload, a failed read, reading only the tail of a large file and a file that
 * is missing at first.
 */
package com.pridavo.lormerex.core.console

import android.app.Activity
import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.function.Supplier
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileConsoleViewTest {
    /**
     * Every test uses the same file and rewrites or deletes it before showing the view.
     */
    private val file = File(RuntimeEnvironment.getApplication().filesDir, "test.log")

    private fun show(): FileConsoleView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FileConsoleView(activity)
        view.setLogFile(file.path)
        activity.setContentView(view)
        return view
    }

    private fun lines(view: FileConsoleView): List<TextView> {
        val list = view.findViewById<RecyclerView>(R.id.logList)
        // Reads only the rows the RecyclerView has laid out as children, which are the rows shown
        // on screen.
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /**
     * After 20 s the test fails, and the message lists the rows shown at that point.
     */
    private fun pumpUntil(view: FileConsoleView, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("shown ${lines(view).map { it.text }}")
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun waitFor(view: FileConsoleView, texts: List<String>) =
        pumpUntil(view) { lines(view).map { it.text.toString() } == texts }

    @Test
    fun showsFollowsFiltersAndRecolorsTheLog() {
        file.writeText("2024-01-02 03:04:05.006/INFO: started\n  at line 1\n2024-01-02 03:04:05.007/ERROR: failed\n")
        val view = show()
        waitFor(view, listOf("01-02 03:04:05.006/I: started\n  at line 1", "01-02 03:04:05.007/E: failed"))
        assertEquals(listOf(0xff64dd17.toInt(), 0xffd50000.toInt()), lines(view).map { it.currentTextColor })

        file.appendText("2024-01-02 03:04:06.000/WARN: later\n")
        waitFor(view, listOf("01-02 03:04:05.006/I: started\n  at line 1", "01-02 03:04:05.007/E: failed", "01-02 03:04:06.000/W: later"))

        view.setLogLevel("W")
        waitFor(view, listOf("01-02 03:04:05.007/E: failed", "01-02 03:04:06.000/W: later"))
        // The new color is applied to rows already shown, so it is asserted without pumping.
        view.setColor("E", "#FF00FF")
        assertEquals(Color.MAGENTA, lines(view)[0].currentTextColor)

        // clear empties the rows at once; reload reads the file again and keeps the W filter.
        view.clear()
        assertEquals(0, lines(view).size)
        view.reload()
        waitFor(view, listOf("01-02 03:04:05.007/E: failed", "01-02 03:04:06.000/W: later"))
    }

    @Test
    fun continuationLinesOfALaterPollJoinTheirOwnEntry() {
        file.writeText("2024-01-02 03:04:05.006/WARN: shown\n")
        val view = show()
        view.setLogLevel("W")
        waitFor(view, listOf("01-02 03:04:05.006/W: shown"))
        // An indented line that arrives in a later read still joins the entry it follows.
        file.appendText("  at line 1\n")
        waitFor(view, listOf("01-02 03:04:05.006/W: shown\n  at line 1"))
        file.appendText("2024-01-02 03:04:06.000/DEBUG: hidden\n")
        // Pumping here lets the DEBUG header be read on its own before its continuation line is
        // appended.
        repeat(5) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20) }
        file.appendText("  at line 2\n2024-01-02 03:04:07.000/ERROR: last\n")
        waitFor(view, listOf("01-02 03:04:05.006/W: shown\n  at line 1", "01-02 03:04:07.000/E: last"))
    }

    @Test
    fun aFailedReadLetsReloadShowTheLog() {
        file.writeText("2024-01-02 03:04:05.006/INFO: here\n")
        val view = show()
        // The supplier throws, so this reload fails; setLogFile afterwards must still bring the
        // log back.
        view.logFileSupplier = Supplier { throw IllegalStateException("unreadable") }
        view.reload()
        repeat(3) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20) }
        view.setLogFile(file.path)
        waitFor(view, listOf("01-02 03:04:05.006/I: here"))
    }

    @Test
    fun readsOnlyTheTailOfALargeFile() {
        // Each line is 31 prefix characters plus 990 and a newline, which is 1022 bytes; 150 of
        // them come to 153,300 bytes, more than the tail the view reads.
        val line = "2024-01-02 03:04:05.006/DEBUG: " + "x".repeat(990) + "\n"
        file.writeText(line.repeat(150) + "2024-01-02 03:04:05.007/INFO: last\n")
        val view = show()
        // Waits on the last row because the exact number of rows depends on where the tail is cut.
        pumpUntil(view) { lines(view).lastOrNull()?.text.toString() == "01-02 03:04:05.007/I: last" }
        // 100 KB of 1 KB lines, the first of them cut: about 100 entries
        assertTrue(lines(view).size in 90..101)
    }

    @Test
    fun aMissingFileShowsNothingUntilItAppears() {
        // With the file deleted before the view is shown, the view must show nothing and then pick
        // the file up once it is written.
        file.delete()
        val view = show()
        repeat(5) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20) }
        assertEquals(0, lines(view).size)
        file.writeText("2024-01-02 03:04:05.006/INFO: here\n")
        waitFor(view, listOf("01-02 03:04:05.006/I: here"))
    }
}
