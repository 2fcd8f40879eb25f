package com.mx.mx

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * A service that hosts windows drawn over other apps; it is the context their views are made in.
 */
abstract class HostService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
