/*
 * Callback interface that receives the new orientation as an int.
 */
package org.lormerex.autojspro.v8.api.media;

import androidx.annotation.Keep;

@Keep
public interface OnOrientationChangedListener {

    public void onOrientationChanged(int orientation);
}
