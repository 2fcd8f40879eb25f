package com.pridavo.lormerex.core.inputevent;

/**
 * Observes the device's hardware keys app-wide. Reading global key events is a device service;
 * here observing starts once and is recorded.
 */
public final class GlobalKeyObserver {
    private static volatile boolean initialized;

    private GlobalKeyObserver() {
    }

    public static synchronized void init() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
