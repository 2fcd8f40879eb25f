/*
 * Bridges system broadcasts into a script runtime. Each received intent is posted as a task to the
 * PlutoJS instance that was current at construction, and that task calls the wrapped handler with
 * the same context and intent.
 */
package org.lormerex.autojspro.v8.api.app;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

import com.pridavo.lormerex.core.content.BroadcastReceiverInterface;

import appcontext.AppContext;

import java.lang.ref.WeakReference;

import org.lormerex.autojspro.v8.PlutoJS;

@Keep
public final class BroadcastReceiver extends android.content.BroadcastReceiver {

    private final BroadcastReceiverInterface impl;
    /**
     * Held weakly so that a registered receiver does not keep a finished runtime alive. The
     * constructor throws if no runtime is current.
     */
    private final WeakReference<PlutoJS> plutoJS;

    public BroadcastReceiver(BroadcastReceiverInterface impl) {
        this.impl = impl;
        PlutoJS js = PlutoJS.Companion.current();
        Intrinsics.checkNotNull(js);
        this.plutoJS = new WeakReference<>(js);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PlutoJS js = plutoJS.get();
        boolean schedule = js != null ? js.post(v8 -> {
            impl.onReceive(
                    context,
                    intent
            );
        }) : false;
        // The runtime is gone or no longer accepts work, so stop receiving
        if (!schedule) {
            try {
                // Unregistering from a context the receiver was never registered on throws, so the
                // failure is printed instead of propagated.
                AppContext.INSTANCE.get().unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
