/*
 * Shows a script-built floating overlay window. The overrides give the base class its view, layout
 * params, window manager and bridge. Content is wrapped in TouchInterceptLayout, which offers each
 * touch to the callback before the children see it. WindowBridge and the flag methods write size,
 * position and flags into fields, then into the live layout params once they exist, and relayout
 * the view. onCreateWindowLayoutParams builds fresh params from those fields, so later windows
 * start from the latest values.
 */
package org.lormerex.autojspro.v8.api.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.annotation.Keep

import com.mx.mx.HostService
import com.pridavo.automator.util.ScreenMetrics
import com.pridavo.view.accessibility.AccessibilityService

import floaty.BaseFloatyWindow
import floaty.FloatyWindowBridge

import overlay.OverlayWindowType

@Keep
class FloatyWindow(private val context: Context, private val callback: Callback) : BaseFloatyWindow() {
    /**
     * Hooks from the owner: the content view, touch handling ahead of children, an attach notice,
     * and the final say on layout params, whose return value is the one used.
     */
    @Keep
    interface Callback {
        fun onTouchEvent(view: View, ev: MotionEvent): Boolean
        fun onCreateView(context: Context): View
        fun onAttachToWindow(view: View, wm: WindowManager)
        fun onCreateWindowLayoutParams(layoutParams: WindowManager.LayoutParams):
                WindowManager.LayoutParams
    }

    /**
     * Fields are stored even before params exist, so onCreateWindowLayoutParams picks them up
     * later.
     */
    inner class WindowBridge : FloatyWindowBridge {
        override fun updateMeasure(width: Int, height: Int) {
            this@FloatyWindow.width = width
            this@FloatyWindow.height = height
            getWindowLayoutParams()?.apply {
                this.width = width
                this.height = height
                // The view is relaid out only if both params and view exist; otherwise only the
                // stored values change.
                getWindowView()?.let { w ->
                    windowManager.updateViewLayout(w, this)
                }
            }
        }

        override fun updatePosition(x: Int, y: Int) {
            this@FloatyWindow.x = x
            this@FloatyWindow.y = y
            getWindowLayoutParams()?.apply {
                this.x = x
                this.y = y
                getWindowView()?.let { w ->
                    windowManager.updateViewLayout(w, this)
                }
            }
        }

        override fun getX(): Int = this@FloatyWindow.x
        override fun getY(): Int = this@FloatyWindow.y
        override fun getWidth(): Int = this@FloatyWindow.width
        override fun getHeight(): Int = this@FloatyWindow.height
        /**
         * Screen size comes from ScreenMetrics, not from this window.
         */
        override fun getScreenWidth(): Int = ScreenMetrics.getDeviceScreenWidth()
        override fun getScreenHeight(): Int = ScreenMetrics.getDeviceScreenHeight()
    }

    /**
     * When touchListener returns true the event is consumed and children never see it; otherwise
     * it is dispatched as usual.
     */
    class TouchInterceptLayout(context: Context) : FrameLayout(context) {
        var touchListener: View.OnTouchListener? = null

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (touchListener?.onTouch(this, ev) == true) {
                return true
            }
            return super.dispatchTouchEvent(ev)
        }
    }

    private var x: Int = 0
    private var y: Int = 0
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val windowBridge = WindowBridge()
    /**
     * WRAP_CONTENT until the bridge sets a measured size.
     */
    private var width: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * The window takes no key focus, touches outside it go to windows behind, and its layout may
     * extend past the screen edges.
     */
    private var flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

    /**
     * Sets the bits in the stored flags, then, once params exist, copies them there and relays
     * out.
     */
    fun addFlags(flag: Int) {
        flags = flags or flag
        getWindowLayoutParams()?.apply {
            // Inside apply, flags names the params' field, so the stored value is reached through
            // this@FloatyWindow.
            flags = this@FloatyWindow.flags
            getWindowView()?.let { w ->
                windowManager.updateViewLayout(w, this)
            }
        }
    }

    fun removeFlags(flag: Int) {
        // ANDing with the inverse clears only the given bits: 0x28 and inv(0x08) gives 0x20.
        flags = flags and flag.inv()
        getWindowLayoutParams()?.apply {
            flags = this@FloatyWindow.flags
            getWindowView()?.let { w ->
                windowManager.updateViewLayout(w, this)
            }
        }
    }

    override fun getWindowBridge() = windowBridge
    override fun getWindowManager(): WindowManager = wm
    override fun onAttachToWindow(v: View, wm: WindowManager) =
        callback.onAttachToWindow(v, wm)
    /**
     * The script's view is wrapped in the touch-intercepting decor before the base class gets it.
     */
    override fun onCreateView(service: HostService) =
        installDecor(callback.onCreateView(service))

    @SuppressLint("ClickableViewAccessibility")
    private fun installDecor(content: View): TouchInterceptLayout {
        val decor = TouchInterceptLayout(content.context)
        (content.parent as? ViewGroup)?.removeView(content)
        decor.addView(content)
        decor.touchListener = View.OnTouchListener { view, event ->
            callback.onTouchEvent(view, event)
        }
        return decor
    }

    /**
     * The same bridge is always returned; the given params are not used.
     */
    override fun onCreateWindowBridge(windowLayoutParams: WindowManager.LayoutParams): FloatyWindowBridge {
        return windowBridge
    }

    override fun onCreateWindowLayoutParams(): WindowManager.LayoutParams {
        // The accessibility overlay type is used when the context is the accessibility service on
        // API 22 or later; otherwise the type comes from OverlayWindowType.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            if (context is AccessibilityService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
            else
                OverlayWindowType.getType(), flags, PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        params.x = x
        params.y = y
        params.width = width
        params.height = height
        // The stored position and size replace the WRAP_CONTENT values given to the constructor;
        // the callback may change or replace the params, and its result is returned.
        return callback.onCreateWindowLayoutParams(params)
    }

    /**
     * The old view is removed from the window manager before the new decor is recorded and
     * attached.
     */
    fun updateWindowView(view: View) {
        val wm = windowManager
        getWindowView()?.let { wm.removeView(it) }
        val decor = installDecor(view)
        setWindowView(decor)
        attachToWindow(decor, wm)
    }
}
