package com.mx.mx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import app.res.R
import app.ui.AssetDrawables
import app.ui.SplashLifecycleCallbacks

import com.pridavo.lormerex.core.ui.inflater.util.Drawables
import com.pridavo.lormerex.execution.ExecutionConfig
import com.pridavo.lormerex.execution.ExecutionConfigKt
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.extension.FloatingControllerView
import com.pridavo.lormerex.project.ProjectConfig
import com.pridavo.lormerex.script.JavaScriptFileSource
import com.pridavo.pio.PFiles

import control.ScriptController
import control.ScriptTaskController

import engines.Engines

import java.io.File

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import org.lormerex.autojspro.v8.api.ui.FloatyWindow
import org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity

/**
 * The launcher: starts the app's services and shows the splash while the packaged project (assets/project)
 * starts, with its floating controller unless the project is a release build. The splash closes once the
 * script's UI activity is created, or when the script fails or ends without one.
 */
class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ImageView(this).apply {
            setImageResource(R.drawable.splash_icon)
            scaleType = ImageView.ScaleType.CENTER
        })
        startService(Intent(this, MainService::class.java))
        startService(Intent(this, ForegroundService::class.java))
        application.registerActivityLifecycleCallbacks(SplashLifecycleCallbacks(this))
        Drawables.setDefault(AssetDrawables(this))
        V8ScriptExecuteActivity.LaunchTask.pendingCallbacks.add { finish() }
        // The engine runs files, so the project is copied out of the assets first.
        val dir = File(filesDir, PROJECT_DIR)
        PFiles.copyAssetDir(assets, PROJECT_DIR, dir.path, null)
        val config = ExecutionConfig().apply {
            workingDirectory = dir.path
            projectConfig = ProjectConfig.GSON.fromJson(File(dir, PROJECT_JSON).readText(), ProjectConfig::class.java)
        }
        val task = ScriptExecutionTask(JavaScriptFileSource(File(dir, MAIN_SCRIPT)), null, config)
        val controller = ScriptTaskController(applicationContext, task, Engines.engineManager)
        if (!ExecutionConfigKt.isRelease(config)) {
            showController(controller)
        }
        controller.run()
    }

    /** Shows [controller] in a floating window hosted by FloatyService, as scripts' floating windows are. */
    private fun showController(controller: ScriptController) {
        val scope = MainScope()
        lateinit var window: FloatyWindow
        window = FloatyWindow(applicationContext, object : FloatyWindow.Callback {
            override fun onTouchEvent(view: View, ev: MotionEvent) = false

            override fun onCreateView(context: Context): View =
                FloatingControllerView(context, controller, scope).apply {
                    getActionView().setOnClickListener { toggle() }
                    setOnExitClick {
                        controller.kill()
                        window.close()
                        scope.cancel()
                    }
                }

            override fun onAttachToWindow(view: View, wm: WindowManager) {}

            override fun onCreateWindowLayoutParams(layoutParams: WindowManager.LayoutParams) = layoutParams
        })
        FloatyService.addWindow(window)
    }

    companion object {
        private const val PROJECT_DIR = "project"
        private const val PROJECT_JSON = "project.json"
        private const val MAIN_SCRIPT = "main.js"
    }
}
