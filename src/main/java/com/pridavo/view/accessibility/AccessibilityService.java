package com.pridavo.view.accessibility;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import callback.ValueReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's accessibility service. While connected, it is reachable through getInstance(); those
 * waiting for it are called once it connects.
 */
public class AccessibilityService extends android.accessibilityservice.AccessibilityService {
    private static volatile AccessibilityService instance;
    private static final List<ValueReceiver<AccessibilityService>> enableCallbacks = new ArrayList<>();

    public static AccessibilityService getInstance() {
        return instance;
    }

    /**
     * Queues callback until the service connects and returns true; if it is already connected, calls
     * callback at once and returns false.
     */
    public static boolean registerEnableCallback(ValueReceiver<AccessibilityService> callback) {
        AccessibilityService service;
        synchronized (enableCallbacks) {
            service = instance;
            if (service == null) {
                enableCallbacks.add(callback);
                return true;
            }
        }
        callback.call(service);
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        List<ValueReceiver<AccessibilityService>> callbacks;
        synchronized (enableCallbacks) {
            instance = this;
            callbacks = new ArrayList<>(enableCallbacks);
            enableCallbacks.clear();
        }
        for (ValueReceiver<AccessibilityService> callback : callbacks) {
            callback.call(this);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
