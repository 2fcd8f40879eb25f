/*
 * Builds a floating control panel for one script controller. It inflates a layout, keeps the
 * run/stop icon in step with the controller's state flow, and wires its buttons: run or kill the
 * script, open a log sheet, or call edit and exit callbacks that the host supplies. Collapse and
 * expand hide or show the button row and title with a fade-and-bounds transition while rotating
 * the action icon, and toggle chooses between them based on the button row's visibility. The edit
 * button is visible only while an edit callback is set.
 */
package com.pridavo.lormerex.extension

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import android.transition.ChangeBounds
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet

import res.R

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pridavo.lormerex.core.console.LogView
import com.pridavo.pio.PFiles

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import control.ExecutionState
import control.ScriptController

import overlay.OverlayWindowType

class FloatingControllerView(context: Context,private val controller: ScriptController,
                             private val scope: CoroutineScope) : FrameLayout(context) {

    /**
     * Null until the host sets it, in which case a click on the exit button does nothing.
     */
    private var exitClick: (() -> Unit)? = null
    private var editClick: (() -> Unit)? = null

    init {
        inflate(context, R.layout.floating_controller, this)
        this.setBackgroundColor(Color.TRANSPARENT)
        // Applies the current state once before collecting, so the icon is right even before the
        // collector first runs.
        updateRunOrStopIcon(controller.state.value)
        // The collector lives as long as the given scope; the view never cancels it itself.
        scope.launch {
            controller.state.collect {
                updateRunOrStopIcon(it)
            }
        }

        val source = controller.source
        findViewById<TextView>(R.id.title).text = PFiles.getName(source.toString())
        findViewById<ImageView>(R.id.runOrStop).setOnClickListener { runOrStop() }
        // Callbacks are read at click time, so setting them later takes effect without rewiring
        // the listeners.
        findViewById<ImageView>(R.id.edit).setOnClickListener { editClick?.invoke() }
        findViewById<ImageView>(R.id.log).setOnClickListener { showLog() }
        findViewById<ImageView>(R.id.exit).setOnClickListener { exitClick?.invoke() }
    }

    fun runOrStop() {
        // Any state other than RUNNING, including FAILED and UNKNOWN, starts the script; only
        // RUNNING kills it.
        if (controller.state.value != ExecutionState.RUNNING){
            controller.run()
        }else if (controller.state.value == ExecutionState.RUNNING){
            controller.kill()
        }
    }
    fun updateRunOrStopIcon(state: ExecutionState) {
        val drawable = when (state) {
            ExecutionState.RUNNING -> R.drawable.round_stop_20
            ExecutionState.FAILED, ExecutionState.STOPPED -> R.drawable.round_play_arrow_20
            // UNKNOWN returns early and leaves whatever icon is already shown.
            ExecutionState.UNKNOWN-> return
        }
        findViewById<ImageView>(R.id.runOrStop).setImageResource(drawable)
    }

    fun rotateView(view: View, angle: Float) {
        view.clearAnimation()
        // Pivots on the view's centre, e.g. (20, 20) for a 40x40 icon, and starts from
        // view.rotation rather than the last animated angle.
        val rotateAnimation = RotateAnimation(
            view.rotation, angle,
            (view.width / 2).toFloat(), (view.height / 2).toFloat()
        ).apply {
            duration = 300
            // Keeps the end angle drawn after the 300 ms run; view.rotation itself stays
            // unchanged.
            fillAfter = true
        }
        view.startAnimation(rotateAnimation)
    }

    fun collapse() {
        val action = findViewById<ImageView>(R.id.action)
        rotateView(action, 180f)
        val container = findViewById<LinearLayout>(R.id.container)
        val transitionSet = TransitionSet().apply {
            setOrdering(TransitionSet.ORDERING_TOGETHER)
            addTransition(
                Fade(Fade.MODE_OUT)
            )
            addTransition(
                ChangeBounds()
            )
            setDuration(300)
        }
        // Must come before the visibility changes so they are captured and animated together.
        TransitionManager.beginDelayedTransition(container, transitionSet)
        findViewById<LinearLayout>(R.id.buttonContainer).visibility = View.GONE
        findViewById<TextView>(R.id.title).visibility = View.GONE

    }

    fun expand() {
        val action = findViewById<ImageView>(R.id.action)
        rotateView(action, 0f)
        val container = findViewById<LinearLayout>(R.id.container)
        val transitionSet = TransitionSet().apply {
            setOrdering(TransitionSet.ORDERING_TOGETHER)
            addTransition(
                Fade(Fade.MODE_IN)
            )
            addTransition(
                ChangeBounds()
            )
            setDuration(300)
        }
        TransitionManager.beginDelayedTransition(container, transitionSet)
        findViewById<LinearLayout>(R.id.buttonContainer).visibility =View. VISIBLE
        findViewById<TextView>(R.id.title).visibility = View.VISIBLE

    }


    fun showLog() {
        val dialog = BottomSheetDialog(context).apply {
            // The window type is set before show() so the sheet uses the overlay type.
            window?.setType(OverlayWindowType.getType())

            behavior.apply {
                isDraggable = false
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        LogView(dialog.context).let { view ->
            val height = view.context.resources.displayMetrics.heightPixels / 4 * 3
            view.layoutParams = ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, height
            )
            view.setMenuOnClickListener {
                when (it.itemId) {
                    // Only the open-by-other-apps item closes the sheet; the listener returns
                    // false for every item.
                    R.id.action_open_by_other_apps -> dialog.dismiss()
                }
                false
            }
            dialog.setContentView(view)
        }
        dialog.show()
    }

    fun getActionView():View{
        return findViewById(R.id.action)
    }

    fun toggle() {
        // The button row's visibility is the only record of the expanded state, so direct
        // visibility changes elsewhere change what toggle does.
        if (findViewById<LinearLayout>(R.id.buttonContainer).visibility == View.VISIBLE) {
            collapse()
        } else {
            expand()
        }
    }


    fun setOnExitClick(action: (() -> Unit)?) {
        exitClick = action
    }

    fun getOnExitClick(): (() -> Unit)? {
        return exitClick
    }

    fun setOnEditClick(action: (() -> Unit)?) {
        editClick = action
        val edit = findViewById<ImageView>(R.id.edit)
        // A null callback uses GONE so the hidden button takes no space in the row.
        edit.visibility = if (action != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun getOnEditClick(): (() -> Unit)? {
        return editClick
    }

    companion object {
        const val INVALID = 0
    }
}
