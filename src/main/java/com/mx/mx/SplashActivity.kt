package com.mx.mx

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView

import app.res.R
import app.ui.AssetDrawables
import app.ui.SplashLifecycleCallbacks

import com.pridavo.lormerex.core.ui.inflater.util.Drawables
import com.pridavo.lormerex.execution.ExecutionConfig
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.script.JavaScriptFileSource
import com.pridavo.pio.PFiles

import engines.Engines

import java.io.File

import org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity

/**
 * The launcher: shows the splash while the packaged project (assets/project) starts, and closes once
 * the script's UI activity is created, or when the script fails or ends without one.
 */
class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ImageView(this).apply {
            setImageResource(R.drawable.splash_icon)
            scaleType = ImageView.ScaleType.CENTER
        })
        application.registerActivityLifecycleCallbacks(SplashLifecycleCallbacks(this))
        Drawables.setDefault(AssetDrawables(this))
        V8ScriptExecuteActivity.LaunchTask.pendingCallbacks.add { finish() }
        // The engine runs files, so the project is copied out of the assets first.
        val dir = File(filesDir, PROJECT_DIR)
        PFiles.copyAssetDir(assets, PROJECT_DIR, dir.path, null)
        val config = ExecutionConfig().apply { workingDirectory = dir.path }
        val task = ScriptExecutionTask(JavaScriptFileSource(File(dir, MAIN_SCRIPT)), null, config)
        V8ScriptExecuteActivity.LaunchTask(this, task, Engines.engineManager).start()
    }

    companion object {
        private const val PROJECT_DIR = "project"
        private const val MAIN_SCRIPT = "main.js"
    }
}
