/*
 * Puts a view built by a subclass into the window manager and takes it out again. onCreate gets
 * the view, then the layout params, then builds the bridge from those params. It then stores the
 * view and adds it with attachToWindow, which calls the onAttachToWindow hook after the view is
 * added. close removes the stored view and clears it, so a second close, or a close before
 * onCreate, does nothing.
 */
package floaty;

import android.view.View;
import android.view.WindowManager;

import com.mx.mx.HostService;

/**
 * A window that a host service adds to the window manager: the subclass gives the window manager
 * and creates its view, layout params and bridge; onCreate adds it and close removes it.
 */
public abstract class BaseFloatyWindow {
    private WindowManager.LayoutParams windowLayoutParams;
    private View windowView;
    private FloatyWindowBridge windowBridge;

    public void onCreate(HostService service) {
        View view = onCreateView(service);
        // The params must exist before the bridge, which is built from them, and before
        // attachToWindow, which adds the view with them.
        windowLayoutParams = onCreateWindowLayoutParams();
        windowBridge = onCreateWindowBridge(windowLayoutParams);
        setWindowView(view);
        attachToWindow(view, getWindowManager());
    }

    public void attachToWindow(View view, WindowManager manager) {
        manager.addView(view, windowLayoutParams);
        onAttachToWindow(view, manager);
    }

    public void close() {
        if (windowView != null) {
            getWindowManager().removeView(windowView);
            windowView = null;
        }
    }

    protected void onAttachToWindow(View view, WindowManager manager) {
    }

    protected abstract View onCreateView(HostService service);

    protected abstract WindowManager.LayoutParams onCreateWindowLayoutParams();

    protected abstract FloatyWindowBridge onCreateWindowBridge(WindowManager.LayoutParams params);

    public FloatyWindowBridge getWindowBridge() {
        return windowBridge;
    }

    public abstract WindowManager getWindowManager();

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return windowLayoutParams;
    }

    public View getWindowView() {
        return windowView;
    }

    public void setWindowView(View view) {
        windowView = view;
    }
}
