/*
 * Interface form of the gesture result callback, receiving both events that GestureResultCallback
 * forwards.
 */
package org.lormerex.autojspro.v8.api.accessibility;

import android.accessibilityservice.GestureDescription;

import androidx.annotation.Keep;

@Keep
public interface IGestureResultCallback {
    public void onCancelled(GestureDescription gestureDescription);

    public void onCompleted(GestureDescription gestureDescription);
}
