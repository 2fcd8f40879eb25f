package overlay;

import android.os.Build;
import android.view.WindowManager;

/**
 * The window type for windows drawn over other apps on this Android version.
 */
public final class OverlayWindowType {
    private OverlayWindowType() {
    }

    @SuppressWarnings("deprecation")
    public static int getType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
