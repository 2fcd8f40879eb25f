package com.pridavo.lormerex.core.content;

import android.content.Context;
import android.content.Intent;

/**
 * Handles a broadcast; implemented by scripts.
 */
public interface BroadcastReceiverInterface {
    void onReceive(Context context, Intent intent);
}
