/*
 * Exposes app-level helpers to scripts. toast shows a message on the application context by
 * posting the work through AppContext. topActivity returns whatever activity the app utilities
 * report as on top.
 */
package org.lormerex.autojspro.v8.api.app;

import android.app.Activity;

import androidx.annotation.Keep;

import com.pridavo.lormerex.LormeRex;

import appcontext.AppContext;

import org.lormerex.autojspro.v8.PlutoJS;

import kotlin.Unit;

import toast.ToastCompat;

@Keep
public final class ApplicationGlobals {
    private final PlutoJS plutoJS;

    public ApplicationGlobals(PlutoJS plutoJS) {
        this.plutoJS = plutoJS;
    }

    public void toast(String message, int length) {
        AppContext.INSTANCE.post(() -> {
            ToastCompat.makeText(AppContext.INSTANCE.get().getApplicationContext(), message, length).show();
            // Returns Unit because post takes a Kotlin function.
            return Unit.INSTANCE;
        });
    }

    public Activity topActivity() {
        return LormeRex.getInstance().getAppUtils().getTopActivity();
    }
}
