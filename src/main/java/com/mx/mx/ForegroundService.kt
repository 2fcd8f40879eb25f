package com.mx.mx

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import org.greenrobot.eventbus.EventBus

/**
 * A service that scripts can put into the foreground, so the process keeps running.
 */
class ForegroundService : Service() {
    companion object {
        private const val CHANNEL_ID = "foreground_service"
        private const val NOTIFICATION_ID = 1

        @Volatile
        var instance: ForegroundService? = null
            private set

        /** Puts service in the foreground with the app's notification, or takes it out. */
        fun applyForeground(service: Service, foreground: Boolean) {
            if (!foreground) {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                return
            }
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Foreground service", NotificationManager.IMPORTANCE_MIN)
                )
                Notification.Builder(service, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(service)
            }
            val notification = builder
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(service.applicationInfo.loadLabel(service.packageManager))
                .build()
            service.startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /** Named apart from the platform's final, no-op Service.setForeground(boolean). */
    fun setForegroundEnabled(foreground: Boolean) {
        applyForeground(this, foreground)
    }

    /** Configuration changes go to those subscribed on the default EventBus (screen capture). */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        EventBus.getDefault().post(newConfig)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }
}
