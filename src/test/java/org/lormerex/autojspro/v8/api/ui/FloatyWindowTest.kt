/*
 * Adds a floating window through the floaty service and checks its layout, flags, touch routing
 * and view replacement. The window is queued with addWindow, and only once the service is created
 * and the main looper idled is its decor attached, with the callback's view as first child. The
 * callback's x of 5 is applied on top of the overlay window type. Bridge calls then move and
 * resize the window, a flag is added and removed, and replacing the view detaches the old decor
 * and attaches the new one.
 */
package org.lormerex.autojspro.v8.api.ui

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.mx.mx.FloatyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FloatyWindowTest {
    @Test
    fun addsAndUpdatesAScriptWindow() {
        val context = RuntimeEnvironment.getApplication()
        val touches = ArrayList<Int>()
        var content: View? = null
        // The callback records touch actions and keeps the view it created so the test can match
        // it to the decor's first child.
        val window = FloatyWindow(context, object : FloatyWindow.Callback {
            override fun onTouchEvent(view: View, ev: MotionEvent): Boolean { touches.add(ev.action); return false }
            override fun onCreateView(context: Context): View = TextView(context).also { content = it }
            override fun onAttachToWindow(view: View, wm: WindowManager) {}
            override fun onCreateWindowLayoutParams(layoutParams: WindowManager.LayoutParams) =
                layoutParams.apply { x = 5 }
        })
        // The window is added before the service exists; idling after both steps lets the queued
        // window attach once the service starts.
        FloatyService.addWindow(window)
        ShadowLooper.idleMainLooper()
        val service = Robolectric.buildService(FloatyService::class.java).create()
        ShadowLooper.idleMainLooper()
        val decor = window.getWindowView() as ViewGroup
        assertTrue(decor.isAttachedToWindow)
        assertSame(content, decor.getChildAt(0))
        val params = decor.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertEquals(5, params.x)

        // The move, the resize and the added flag all land on the decor's layout params, which are
        // checked together below.
        window.windowBridge.updatePosition(10, 20)
        window.windowBridge.updateMeasure(300, 200)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        (decor.layoutParams as WindowManager.LayoutParams).let {
            assertEquals(listOf(10, 20, 300, 200), listOf(it.x, it.y, it.width, it.height))
            assertTrue(it.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        }
        window.removeFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertEquals(0, (decor.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        val now = SystemClock.uptimeMillis()
        // One down goes to the content and one to the decor, yet the callback records exactly one
        // ACTION_DOWN.
        content!!.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(listOf(MotionEvent.ACTION_DOWN), touches)

        val replacement = TextView(context)
        // Replacing the view swaps the whole window: once the looper runs, the old decor is
        // detached and the replacement is attached.
        window.updateWindowView(replacement)
        ShadowLooper.idleMainLooper()
        assertFalse(decor.isAttachedToWindow)
        assertTrue(replacement.isAttachedToWindow)
        service.destroy()
    }
}
