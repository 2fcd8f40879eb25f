/*
 * Adapts Android's abstract gesture callback to the IGestureResultCallback interface. It forwards
 * both cancellation and completion with the same GestureDescription. Gesture results exist only
 * from API 24, hence the RequiresApi level.
 */
package org.lormerex.autojspro.v8.api.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

@Keep
@RequiresApi(Build.VERSION_CODES.N)
public final class GestureResultCallback extends AccessibilityService.GestureResultCallback {

    private final IGestureResultCallback callback;

    public GestureResultCallback(IGestureResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancelled(GestureDescription gestureDescription) {
        callback.onCancelled(gestureDescription);
    }

    @Override
    public void onCompleted(GestureDescription gestureDescription) {
        callback.onCompleted(gestureDescription);
    }
}
