package com.mx.mx

import android.content.Intent
import appcontext.AppContext
import floaty.BaseFloatyWindow

/**
 * Hosts the scripts' floating windows. Windows added before the service runs wait for it; all are
 * closed when it is destroyed.
 */
class FloatyService : HostService() {
    companion object {
        private var instance: FloatyService? = null
        private val pending = ArrayList<BaseFloatyWindow>()

        /** Adds the window on the main thread, starting the service first when it isn't running. */
        @JvmStatic
        fun addWindow(window: BaseFloatyWindow) {
            AppContext.post {
                val service = instance
                if (service != null) {
                    service.add(window)
                } else {
                    pending.add(window)
                    AppContext.get().startService(Intent(AppContext.get(), FloatyService::class.java))
                }
            }
        }
    }

    private val windows = ArrayList<BaseFloatyWindow>()

    private fun add(window: BaseFloatyWindow) {
        window.onCreate(this)
        windows.add(window)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        pending.forEach(::add)
        pending.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        windows.forEach { it.close() }
        windows.clear()
    }
}
