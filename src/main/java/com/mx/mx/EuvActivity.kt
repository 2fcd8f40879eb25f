package com.mx.mx

import android.app.Activity
import android.os.Bundle
import app.ui.FinishAffinityTask
import java.util.Timer

/**
 * Closes the app's task shortly after it is shown.
 */
class EuvActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timer(true).schedule(FinishAffinityTask(this), 300)
    }
}
