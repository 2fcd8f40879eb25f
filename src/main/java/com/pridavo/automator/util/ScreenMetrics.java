/*
 * Both getters query the default display anew through the application context on each call, so
 * they follow rotation; getRealMetrics measures the full display, system bars included, unlike
 * getMetrics.
 */
package com.pridavo.automator.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import appcontext.AppContext;

/**
 * The real size in pixels of the device's default display.
 */
public final class ScreenMetrics {
    private ScreenMetrics() {
    }

    private static DisplayMetrics metrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) AppContext.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getDeviceScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getDeviceScreenHeight() {
        return metrics().heightPixels;
    }
}
