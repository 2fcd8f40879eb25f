/*
 * Registers a preference listener for the service's lifetime and, at creation, feeds it the two
 * keys it handles so the saved values take effect without waiting for a change;
 * setForegroundEnabled passes foreground state to ForegroundService.applyForeground.
 */
package com.mx.mx

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.res.ServicePrefListener
import com.pridavo.lormerex.core.pref.Pref

/**
 * The app's long-running service: applies the volume-key and foreground preferences while it runs.
 */
class MainService : Service() {
    companion object {}

    private val prefListener = ServicePrefListener(this)

    override fun onCreate() {
        super.onCreate()
        val prefs = Pref.get()
        prefs.registerOnSharedPreferenceChangeListener(prefListener)
        // Starts from the saved settings.
        listOf("key_use_volume_control_running", "key_foreground_service").forEach {
            prefListener.onSharedPreferenceChanged(prefs, it)
        }
    }

    fun setForegroundEnabled(enabled: Boolean) {
        ForegroundService.applyForeground(this, enabled)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Unregistered before the service goes, so preference changes no longer reach a destroyed
        // service.
        Pref.get().unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onDestroy()
    }
}
