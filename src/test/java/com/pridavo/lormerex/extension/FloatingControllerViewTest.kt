/*
 * Tests FloatingControllerView against a ScriptController defined in the test, whose run and kill
 * record the call in calls and set its state flow to RUNNING or STOPPED. The view reacts to state
 * on a Main-dispatcher scope, so each state check first idles the main looper. The tests cover the
 * title taken from the source path, the run/stop icon, toggle, the edit and exit handlers, the log
 * bottom sheet and opening the log in other apps through a content URI.
 */
package com.pridavo.lormerex.extension

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pridavo.lormerex.LormeRex
import com.pridavo.lormerex.core.console.GlobalConsole
import com.pridavo.lormerex.core.console.LogView
import control.ExecutionState
import control.ScriptController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import res.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FloatingControllerViewTest {
    /**
     * Records run, kill, edit and exit in the order they are called, so a single list assertion
     * checks both which handlers ran and their order.
     */
    private val calls = ArrayList<String>()
    private val controller = object : ScriptController {
        override val state = MutableStateFlow(ExecutionState.STOPPED)
        override val source = "/sdcard/scripts/demo.js"
        override fun run() { calls.add("run"); state.value = ExecutionState.RUNNING }
        override fun kill() { calls.add("kill"); state.value = ExecutionState.STOPPED }
    }

    /**
     * Returns the resource id the runOrStop drawable was created from, read through Robolectric's
     * drawable shadow.
     */
    private fun icon(view: View) = shadowOf(view.findViewById<ImageView>(R.id.runOrStop).drawable).createdFromResId

    @Test
    fun controlsTheScript() {
        val view = FloatingControllerView(RuntimeEnvironment.getApplication(), controller, CoroutineScope(Dispatchers.Main))
        ShadowLooper.idleMainLooper()
        // The title is the file name of the source path.
        assertEquals("demo.js", view.findViewById<TextView>(R.id.title).text)
        assertEquals(R.drawable.round_play_arrow_20, icon(view))

        // A click while STOPPED calls run, and the RUNNING state turns the icon into stop; the
        // next click calls kill.
        view.findViewById<View>(R.id.runOrStop).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.drawable.round_stop_20, icon(view))
        view.findViewById<View>(R.id.runOrStop).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("run", "kill"), calls)
        assertEquals(R.drawable.round_play_arrow_20, icon(view))
        // UNKNOWN shows the play icon, the same as STOPPED.
        controller.state.value = ExecutionState.UNKNOWN
        ShadowLooper.idleMainLooper()
        assertEquals(R.drawable.round_play_arrow_20, icon(view))

        val buttons = view.findViewById<View>(R.id.buttonContainer)
        // toggle hides both the buttons and the title, and a second toggle shows the buttons
        // again.
        view.toggle()
        assertEquals(View.GONE, buttons.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.title).visibility)
        view.toggle()
        assertEquals(View.VISIBLE, buttons.visibility)

        val edit = view.findViewById<View>(R.id.edit)
        assertEquals(View.GONE, edit.visibility)
        // Setting an edit handler shows the edit button, and passing null hides it again.
        view.setOnEditClick { calls.add("edit") }
        view.setOnExitClick { calls.add("exit") }
        assertEquals(View.VISIBLE, edit.visibility)
        edit.performClick()
        view.findViewById<View>(R.id.exit).performClick()
        assertEquals(listOf("run", "kill", "edit", "exit"), calls)
        view.setOnEditClick(null)
        assertEquals(View.GONE, edit.visibility)

        view.findViewById<View>(R.id.log).performClick()
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(dialog.isShowing)
        assertFalse(dialog.behavior.isDraggable)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, dialog.behavior.state)
        // generateSequence follows first children down from the content view and ends at the first
        // view that is not a ViewGroup, because getChildAt then yields null.
        assertTrue(generateSequence(dialog.findViewById<View>(android.R.id.content)) { (it as? ViewGroup)?.getChildAt(0) }.any { it is LogView })
    }

    @Test
    fun logOpensWithOtherAppsThroughAContentUri() {
        val app = RuntimeEnvironment.getApplication()
        // Logging first ensures the log file exists and contains this text.
        LormeRex.getInstance().globalConsole.info("shared log")
        val view = FloatingControllerView(app, controller, CoroutineScope(Dispatchers.Main))
        view.findViewById<View>(R.id.log).performClick()
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val toolbar = generateSequence(dialog.findViewById<View>(android.R.id.content)) { (it as? ViewGroup)?.getChildAt(0) }.first { it is Toolbar } as Toolbar
        // Handling the menu item dismisses the sheet and starts an ACTION_VIEW intent for a
        // text/plain content URI with read permission granted.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.action_open_by_other_apps, 0))
        assertFalse(dialog.isShowing)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("text/plain", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver must return exactly the global console's log file.
        val text = app.contentResolver.openInputStream(intent.data!!)!!.reader().use { it.readText() }
        assertEquals(File(GlobalConsole.getLogFilePath()).readText(), text)
        assertTrue(text, text.contains("shared log"))
    }
}
