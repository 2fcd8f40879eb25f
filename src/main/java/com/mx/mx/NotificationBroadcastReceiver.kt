package com.mx.mx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The receiver named in the intents of script notifications; passes each broadcast on inside the app,
 * where receivers registered by scripts get it.
 */
class NotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.sendBroadcast(Intent(intent).setComponent(null).setPackage(context.packageName))
    }
}
