/*
 * Hosts an Android screen whose lifecycle and input callbacks can be taken over by a script
 * running in a V8 engine. onCreate reads an activity id from the intent or saved state and takes
 * the current engine; run stores it, sets up script-side resources and theme, and registers the
 * activity with the script global through whenActivityCreated. Most framework callbacks then go
 * through delegateMethod to doDelegateMethod, which calls a matching script function on delegate
 * or falls back to the default. Scripts reach the defaults through the super_ methods, which
 * record their outcome in superResult so a failing handler can still return it. LaunchTask starts
 * the main instance of this activity once its script execution has started.
 */
package org.lormerex.autojspro.v8.api.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.app.DirectAction
import android.app.Fragment
import android.app.PictureInPictureUiState
import android.app.TaskStackBuilder
import android.app.assist.AssistContent
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.PersistableBundle
import android.util.AttributeSet
import android.view.ActionMode
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.pridavo.lormerex.LormeRex
import com.pridavo.lormerex.engine.ScriptEngineManager
import com.pridavo.lormerex.execution.ScriptExecutionTask

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer

import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.DeadRuntimeException
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.Releasable

import app.usage.DynamicAssetManager

import app.engine.v8.V8ScriptEngine
import app.engine.v8.V8ScriptExecution

import lantato.V8ProxyHandler
import app.res.R

/**
 * Overrides reach super only inside the lambdas passed to delegateMethod or through the super_
 * methods, never directly in their own bodies.
 */
@SuppressLint("MissingSuperCall")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@Keep
class V8ScriptExecuteActivity : AppCompatActivity() {

    /**
     * Source of script-side assets and resources, set in run. It is null before run or when the
     * Android context offers none, and then getResources and setContentView keep their defaults.
     */
    private var dynamicAssetManager: DynamicAssetManager? = null
    /**
     * Engine that provided plutoJs, stored by run.
     */
    private var engine: V8ScriptEngine? = null
    /**
     * Null until run. While it is null, or once its runtime is released, doDelegateMethod skips
     * the script and runs the default implementation.
     */
    private var plutoJs: PlutoJS? = null
    /**
     * Theme built from the dynamic resources with ScriptTheme_Material3 applied in forced mode.
     * getTheme returns it in place of the activity's own.
     */
    private var overrideTheme: Resources.Theme? = null
    /**
     * Single slot for the outcome of the latest super_ call. doDelegateMethod clears it before
     * each script call, so a nested delegated callback that starts inside a handler clears it as
     * well.
     */
    private var superResult: Result<*>? = null
    /**
     * Script object whose double-underscore functions handle callbacks. While it is null, every
     * delegated callback runs the default implementation.
     */
    internal var delegate: V8Object? = null

    /**
     * Shape of a default implementation: it receives the callback's arguments as one vararg array
     * and returns the callback's result.
     */
    @Keep
    fun interface Function<R> {
        fun call(vararg args: Any?): R
    }

    /**
     * Calls the script handler `__<eventName>` of [delegate] if there is one,
     * otherwise runs [function]. When the handler fails, the activity finishes and the
     * result recorded by a `super_` method (or [function]) is returned instead.
     */
    private fun <R> doDelegateMethod(function: Function<R>, eventName: String, vararg args: Any?): R {
        // Three guards lead straight to the default: plutoJs not yet set, a released runtime, or
        // no delegate.
        val plutoJs = this.plutoJs ?: return function.call(*args)
        if (plutoJs.runtime.isReleased) {
            return function.call(*args)
        }
        val delegate = delegate ?: return function.call(*args)
        // The handler name is the callback name with two underscores in front, so onKeyDown looks
        // up `__onKeyDown`.
        val callback = delegate["__$eventName"]
        // Any value that is not a function, including undefined, means the script does not handle
        // this event. A releasable handle is closed before the fallback so its native side is
        // freed.
        if (callback !is V8Function) {
            if (callback is Releasable) {
                callback.close()
            }
            return function.call(*args)
        }
        // Cleared so that only a super_ call made during this handler can be returned on failure.
        superResult = null
        val result: Any? = try {
            // On success the handler's return value is what the override returns, and the default
            // runs only if the handler itself calls the matching super_ method. For Boolean
            // callbacks such as onKeyDown, the script decides the answer.
            V8ProxyHandler.invoker.callFunction(plutoJs.runtime.javaBridge, callback, delegate, arrayOf(*args))
        } catch (e: Throwable) {
            // A dead runtime is not logged, while every other failure is. In both cases the
            // activity is finished.
            if (e !is DeadRuntimeException) {
                LormeRex.getInstance().globalConsole.error(e)
            }
            finish()
            // Example: an onKeyDown handler calls super_onKeyDown, which returns true, and then
            // throws. superResult holds success(true), so true is returned. Had it thrown before
            // that call, the default onKeyDown would run here instead.
            if (superResult == null) {
                function.call(*args)
            } else {
                superResult!!.getOrThrow()
            }
        } finally {
            // Releases the function handle on every path. The delegate object itself stays open.
            callback.close()
        }
        // Unchecked: the handler's value is handed back as whatever R the calling override
        // expects.
        @Suppress("UNCHECKED_CAST")
        return result as R
    }

    /**
     * Each overload wraps a typed lambda that calls super into a Function. The arguments then pass
     * through doDelegateMethod as one vararg, which goes both to the script handler and to the
     * default.
     */
    private fun <R> delegateMethod(function: () -> R, eventName: String): R {
        return doDelegateMethod(NoArgsFunction(function), eventName)
    }

    private fun <R, T1> delegateMethod(function: (T1) -> R, eventName: String, arg1: T1): R {
        return doDelegateMethod(OneArgFunction(function), eventName, arg1)
    }

    private fun <R, T1, T2> delegateMethod(
        function: (T1, T2) -> R, eventName: String, arg1: T1, arg2: T2
    ): R {
        return doDelegateMethod(TwoArgsFunction(function), eventName, arg1, arg2)
    }

    private fun <R, T1, T2, T3> delegateMethod(
        function: (T1, T2, T3) -> R, eventName: String, arg1: T1, arg2: T2, arg3: T3
    ): R {
        return doDelegateMethod(ThreeArgsFunction(function), eventName, arg1, arg2, arg3)
    }

    private fun <R, T1, T2, T3, T4> delegateMethod(
        function: (T1, T2, T3, T4) -> R, eventName: String, arg1: T1, arg2: T2, arg3: T3, arg4: T4
    ): R {
        return doDelegateMethod(FourArgsFunction(function), eventName, arg1, arg2, arg3, arg4)
    }

    /**
     * Start function
     *
     * @param engine ScriptEngine
     * @param plutoJs Pluto.js instance
     * @param id Activity id
     */
    private fun run(engine: V8ScriptEngine, plutoJs: PlutoJS, id: String) {
        this.engine = engine
        this.plutoJs = plutoJs
        // Read from the script global's Android context. When it is null, resources, assets and
        // theme keep the activity's defaults.
        val dynamicAssetManager = plutoJs.lormeRexGlobal.androidContext.dynamicAssetManager
        this.dynamicAssetManager = dynamicAssetManager
        dynamicAssetManager?.run {
            // The theme comes from the dynamic resources, so its style lookups resolve against
            // them. Forced mode lets ScriptTheme_Material3 replace attributes that are already
            // set.
            overrideTheme = resources.newTheme().also { theme ->
                theme.applyStyle(R.style.ScriptTheme_Material3, true)
            }
        }
        // Registers this activity with the script global under id. NewActivityCallback receives
        // both the runtime holder and this activity.
        plutoJs.lormeRexGlobal.whenActivityCreated(id, NewActivityCallback(plutoJs, this))
    }

    /**
     * Each setContentView variant first attaches the content through super, then calls
     * addSharedLibraries on the dynamic asset manager when one is set.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        dynamicAssetManager?.addSharedLibraries()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        dynamicAssetManager?.addSharedLibraries()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        dynamicAssetManager?.addSharedLibraries()
    }

    override fun getAssets(): AssetManager {
        // Unlike getResources, this follows the plutoJs chain on every call instead of using the
        // cached field. Before run, both fall back to the activity's own.
        return plutoJs?.lormeRexGlobal?.androidContext?.dynamicAssetManager?.assets ?: super.getAssets()
    }

    override fun getResources(): Resources {
        return dynamicAssetManager?.resources ?: super.getResources()
    }

    override fun getTheme(): Resources.Theme {
        // Before run sets overrideTheme, or when there are no dynamic resources, the theme from
        // super is used.
        return overrideTheme ?: super.getTheme()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The launch intent is checked first and the restored state second.
        val id = intent.getStringExtra(KEY_ACTIVITY_ID) ?: savedInstanceState?.getString(KEY_ACTIVITY_ID)
        // Without an id there is nothing to bind to. super.onCreate still runs before finish,
        // because Android requires every onCreate to reach the base implementation.
        if (id == null) {
            LormeRex.getInstance().globalConsole.error("no activity id: intent = $intent, extras = ${intent.extras}, savedInstanceState = $savedInstanceState")
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        // When moduleInstaller yields no engine, or an engine without plutoJs, the activity logs
        // and closes the same way as for a missing id.
        val engine = V8ScriptEngine.moduleInstaller.current()
        val plutoJs = engine?.plutoJs
        if (plutoJs == null) {
            LormeRex.getInstance().globalConsole.error("no V9 engine running oin main thread")
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        // engine is non-null here because plutoJs came from it. run must come before
        // delegateMethod so that plutoJs is set and the script can handle onCreate. An
        // `__onCreate` handler must then call super_onCreate itself.
        run(engine!!, plutoJs, id)
        delegateMethod(
            { _: Bundle? ->
                super.onCreate(savedInstanceState)
            },
            "onCreate", savedInstanceState
        )
    }

    /**
     * Execution bound to the main looper that opens the main script activity once the script has
     * started. context may be any Context.
     */
    class LaunchTask(
        val context: Context, task: ScriptExecutionTask,
        scriptEngineManager: ScriptEngineManager,
    ) : V8ScriptExecution(scriptEngineManager, Looper.getMainLooper(), task) {

        /**
         * Set only when the launch block runs. After that, runPendingCallbacks does nothing.
         */
        var launched = false

        companion object {
            /**
             * Lives in the companion, so every LaunchTask shares it. The copy-on-write list lets
             * callbacks be added from other threads, while each pass iterates over a snapshot.
             */
            @JvmField
            val pendingCallbacks = CopyOnWriteArrayList<() -> Unit>()

        }

        /**
         * Reports the failure first, then runs pending callbacks if the activity was never
         * launched.
         */
        override fun notifyError(e: Throwable) {
            notifyException(e)
            runPendingCallbacks()
        }

        override fun notifyStarted() {
            notifyStart()
            // The cast relies on this execution running a V8ScriptEngine. The non-null assertion
            // throws if plutoJs is not set once the start is reported.
            val engine = engine as V8ScriptEngine
            val plutoJs = engine.plutoJs!!
            // The launch is deferred into the block handed to whenActivityCreated under
            // MAIN_ACTIVITY_ID, and it happens only when that block is invoked.
            plutoJs.lormeRexGlobal.whenActivityCreated(MAIN_ACTIVITY_ID) {
                launched = true
                // The task config may name its own activity class, and otherwise this class is
                // used. The main id travels as the extra that onCreate reads.
                val intent = Intent(
                    context, task.config.uiScriptActivity ?: V8ScriptExecuteActivity::class.java
                )
                    .putExtra(KEY_ACTIVITY_ID, MAIN_ACTIVITY_ID)
                    .addFlags(task.config.intentFlags)
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        }

        /**
         * Same follow-up as notifyError, but after a normal finish.
         */
        override fun notifyFinished() {
            notifySuccess(Unit)
            runPendingCallbacks()
        }

        /**
         * Runs every registered callback in list order, but only if the main activity was not
         * launched.
         */
        fun runPendingCallbacks() {
            if (!launched) {
                pendingCallbacks.forEach { it.invoke() }
            }
        }
    }

    /**
     * Apart from onPerformDirectAction, each override below passes its arguments to delegateMethod
     * with a lambda that calls the matching super method. The event name string must equal the
     * override name for the handler lookup to find it.
     */
    override fun onActionModeFinished(mode: ActionMode?) {
        delegateMethod(
            { m: ActionMode? -> super.onActionModeFinished(m) }, "onActionModeFinished", mode
        )
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        delegateMethod(
            { m: ActionMode? -> super.onActionModeStarted(m) }, "onActionModeStarted", mode
        )
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        delegateMethod(
            { code: Int, intent: Intent? -> super.onActivityReenter(code, intent) },
            "onActivityReenter", resultCode, data
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        delegateMethod(
            { request: Int, result: Int, intent: Intent? -> super.onActivityResult(request, result, intent) },
            "onActivityResult", requestCode, resultCode, data
        )
    }

    override fun onApplyThemeResource(
        theme: Resources.Theme?, resid: Int, first: Boolean
    ) {
        delegateMethod(
            { t: Resources.Theme?, res: Int, isFirst: Boolean -> super.onApplyThemeResource(t, res, isFirst) },
            "onApplyThemeResource", theme, resid, first
        )
    }

    /**
     * Both onAttachFragment overloads, for platform and androidx fragments, share the
     * `__onAttachFragment` handler, so a handler receives either fragment type.
     */
    override fun onAttachFragment(fragment: Fragment) {
        delegateMethod(
            { f: Fragment -> super.onAttachFragment(f) }, "onAttachFragment", fragment
        )
    }

    override fun onAttachFragment(fragment: androidx.fragment.app.Fragment) {
        delegateMethod(
            { f: androidx.fragment.app.Fragment -> super.onAttachFragment(f) }, "onAttachFragment", fragment
        )
    }

    override fun onAttachedToWindow() {
        delegateMethod(
            { super.onAttachedToWindow() }, "onAttachedToWindow"
        )
    }

    /**
     * A back handler replaces the default. The screen stays open unless the handler calls
     * super_onBackPressed or finishes the activity.
     */
    override fun onBackPressed() {
        delegateMethod(
            { super.onBackPressed() }, "onBackPressed"
        )
    }

    override fun onChildTitleChanged(childActivity: Activity?, title: CharSequence?) {
        delegateMethod(
            { child: Activity?, text: CharSequence? -> super.onChildTitleChanged(child, text) },
            "onChildTitleChanged", childActivity, title
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        delegateMethod(
            { config: Configuration -> super.onConfigurationChanged(config) }, "onConfigurationChanged", newConfig
        )
    }

    override fun onContentChanged() {
        delegateMethod(
            { super.onContentChanged() }, "onContentChanged"
        )
    }

    /**
     * Boolean callbacks return the handler's value directly, so a handler for them should return a
     * boolean.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return delegateMethod(
            { menuItem: MenuItem -> super.onContextItemSelected(menuItem) }, "onContextItemSelected", item
        )
    }

    override fun onContextMenuClosed(menu: Menu) {
        delegateMethod(
            { m: Menu -> super.onContextMenuClosed(m) }, "onContextMenuClosed", menu
        )
    }

    /**
     * Uses the same onCreate event name as the one-argument version, so one `__onCreate` handler
     * may receive one or two arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        delegateMethod(
            { bundle: Bundle?, persistable: PersistableBundle? -> super.onCreate(bundle, persistable) },
            "onCreate", savedInstanceState, persistentState
        )
    }

    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        delegateMethod(
            { m: ContextMenu?, view: View?, info: ContextMenu.ContextMenuInfo? ->
                super.onCreateContextMenu(m, view, info)
            },
            "onCreateContextMenu",
            menu,
            v,
            menuInfo
        )
    }

    override fun onCreateDescription(): CharSequence? {
        return delegateMethod(
            { super.onCreateDescription() }, "onCreateDescription"
        )
    }

    override fun onCreateDialog(id: Int): Dialog {
        return delegateMethod(
            { dialogId: Int -> super.onCreateDialog(dialogId) }, "onCreateDialog", id
        )
    }

    /**
     * Shares the `__onCreateDialog` handler with the one-argument overload. The two are told apart
     * only by argument count.
     */
    override fun onCreateDialog(id: Int, args: Bundle?): Dialog? {
        return delegateMethod(
            { dialogId: Int, bundle: Bundle? -> super.onCreateDialog(dialogId, bundle) },
            "onCreateDialog", id, args
        )
    }

    override fun onCreateNavigateUpTaskStack(builder: TaskStackBuilder?) {
        delegateMethod(
            { b: TaskStackBuilder? -> super.onCreateNavigateUpTaskStack(b) },
            "onCreateNavigateUpTaskStack", builder
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return delegateMethod(
            { m: Menu -> super.onCreateOptionsMenu(m) }, "onCreateOptionsMenu", menu
        )
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return delegateMethod(
            { feature: Int, m: Menu -> super.onCreatePanelMenu(feature, m) }, "onCreatePanelMenu", featureId, menu
        )
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return delegateMethod(
            { feature: Int -> super.onCreatePanelView(feature) }, "onCreatePanelView", featureId
        )
    }

    override fun onCreateSupportNavigateUpTaskStack(builder: androidx.core.app.TaskStackBuilder) {
        delegateMethod(
            { b: androidx.core.app.TaskStackBuilder -> super.onCreateSupportNavigateUpTaskStack(b) },
            "onCreateSupportNavigateUpTaskStack",
            builder
        )
    }

    override fun onCreateThumbnail(outBitmap: Bitmap?, canvas: Canvas?): Boolean {
        return delegateMethod(
            { bitmap: Bitmap?, c: Canvas? -> super.onCreateThumbnail(bitmap, c) },
            "onCreateThumbnail", outBitmap, canvas
        )
    }

    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        // Both onCreateView overloads share `__onCreateView`. This one passes the parent view
        // first, so the handler sees four arguments instead of three.
        return delegateMethod(
            { p: View?, n: String, ctx: Context, set: AttributeSet -> super.onCreateView(p, n, ctx, set) },
            "onCreateView",
            parent,
            name,
            context,
            attrs
        )
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return delegateMethod(
            { n: String, ctx: Context, set: AttributeSet -> super.onCreateView(n, ctx, set) },
            "onCreateView",
            name,
            context,
            attrs
        )
    }

    /**
     * If the script's onDestroy handler throws, finish is called during destruction before the
     * default runs.
     */
    override fun onDestroy() {
        delegateMethod(
            { super.onDestroy() }, "onDestroy"
        )
    }

    override fun onDetachedFromWindow() {
        delegateMethod(
            { super.onDetachedFromWindow() }, "onDetachedFromWindow"
        )
    }

    override fun onEnterAnimationComplete() {
        delegateMethod(
            { super.onEnterAnimationComplete() }, "onEnterAnimationComplete"
        )
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        return delegateMethod(
            { e: MotionEvent? -> super.onGenericMotionEvent(e) }, "onGenericMotionEvent", event
        )
    }

    override fun onGetDirectActions(
        cancellationSignal: CancellationSignal, callback: Consumer<List<DirectAction>>
    ) {
        delegateMethod(
            { signal: CancellationSignal, consumer: Consumer<List<DirectAction>> ->
                super.onGetDirectActions(signal, consumer)
            },
            "onGetDirectActions",
            cancellationSignal, callback
        )
    }

    /**
     * Key callbacks return the handler's Boolean, so a handler that returns true marks the key as
     * consumed, with no default handling unless it calls the super_ method.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return delegateMethod(
            { code: Int, e: KeyEvent? -> super.onKeyDown(code, e) }, "onKeyDown", keyCode, event
        )
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        return delegateMethod(
            { code: Int, e: KeyEvent? -> super.onKeyLongPress(code, e) }, "onKeyLongPress", keyCode, event
        )
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?): Boolean {
        return delegateMethod(
            { code: Int, count: Int, e: KeyEvent? -> super.onKeyMultiple(code, count, e) },
            "onKeyMultiple", keyCode, repeatCount, event
        )
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent?): Boolean {
        return delegateMethod(
            { code: Int, e: KeyEvent? -> super.onKeyShortcut(code, e) }, "onKeyShortcut", keyCode, event
        )
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return delegateMethod(
            { code: Int, e: KeyEvent? -> super.onKeyUp(code, e) }, "onKeyUp", keyCode, event
        )
    }

    override fun onLocalVoiceInteractionStarted() {
        delegateMethod(
            { super.onLocalVoiceInteractionStarted() }, "onLocalVoiceInteractionStarted"
        )
    }

    override fun onLocalVoiceInteractionStopped() {
        delegateMethod(
            { super.onLocalVoiceInteractionStopped() }, "onLocalVoiceInteractionStopped"
        )
    }

    override fun onLowMemory() {
        delegateMethod(
            { super.onLowMemory() }, "onLowMemory"
        )
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return delegateMethod(
            { feature: Int, m: Menu -> super.onMenuOpened(feature, m) }, "onMenuOpened", featureId, menu
        )
    }

    /**
     * Both multi-window overloads share one handler name. The second adds the new Configuration as
     * a second argument.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        delegateMethod(
            { inMultiWindow: Boolean -> super.onMultiWindowModeChanged(inMultiWindow) },
            "onMultiWindowModeChanged", isInMultiWindowMode
        )
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        delegateMethod(
            { inMultiWindow: Boolean, config: Configuration ->
                super.onMultiWindowModeChanged(inMultiWindow, config)
            },
            "onMultiWindowModeChanged",
            isInMultiWindowMode, newConfig
        )
    }

    override fun onNavigateUp(): Boolean {
        return delegateMethod(
            { super.onNavigateUp() }, "onNavigateUp"
        )
    }

    override fun onNavigateUpFromChild(child: Activity?): Boolean {
        return delegateMethod(
            { activity: Activity? -> super.onNavigateUpFromChild(activity) }, "onNavigateUpFromChild", child
        )
    }

    override fun onNewIntent(intent: Intent?) {
        delegateMethod(
            { newIntent: Intent? -> super.onNewIntent(newIntent) }, "onNewIntent", intent
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return delegateMethod(
            { menuItem: MenuItem -> super.onOptionsItemSelected(menuItem) }, "onOptionsItemSelected", item
        )
    }

    override fun onOptionsMenuClosed(menu: Menu?) {
        delegateMethod(
            { m: Menu? -> super.onOptionsMenuClosed(m) }, "onOptionsMenuClosed", menu
        )
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        delegateMethod(
            { feature: Int, m: Menu -> super.onPanelClosed(feature, m) }, "onPanelClosed", featureId, menu
        )
    }

    override fun onPause() {
        delegateMethod(
            { super.onPause() }, "onPause"
        )
    }

    override fun onPerformDirectAction(
        actionId: String,
        arguments: Bundle,
        cancellationSignal: CancellationSignal,
        resultListener: Consumer<Bundle>
    ) {
        // Direct actions go only to the default implementation. No script handler is looked up for
        // this callback.
        super.onPerformDirectAction(actionId, arguments, cancellationSignal, resultListener)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        delegateMethod(
            { inPictureInPicture: Boolean -> super.onPictureInPictureModeChanged(inPictureInPicture) },
            "onPictureInPictureModeChanged",
            isInPictureInPictureMode
        )
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        delegateMethod(
            { inPictureInPicture: Boolean, config: Configuration ->
                super.onPictureInPictureModeChanged(inPictureInPicture, config)
            },
            "onPictureInPictureModeChanged",
            isInPictureInPictureMode,
            newConfig
        )
    }

    override fun onPictureInPictureRequested(): Boolean {
        return delegateMethod(
            { super.onPictureInPictureRequested() }, "onPictureInPictureRequested"
        )
    }

    /**
     * PictureInPictureUiState exists only from API S, hence the annotation.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    override fun onPictureInPictureUiStateChanged(pipState: PictureInPictureUiState) {
        delegateMethod(
            { state: PictureInPictureUiState -> super.onPictureInPictureUiStateChanged(state) },
            "onPictureInPictureUiStateChanged", pipState
        )
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // Both onPostCreate overloads share `__onPostCreate`, differing by the optional
        // persistable bundle.
        delegateMethod(
            { bundle: Bundle? -> super.onPostCreate(bundle) }, "onPostCreate", savedInstanceState
        )
    }

    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        delegateMethod(
            { bundle: Bundle?, persistable: PersistableBundle? -> super.onPostCreate(bundle, persistable) },
            "onPostCreate", savedInstanceState, persistentState
        )
    }

    override fun onPostResume() {
        delegateMethod(
            { super.onPostResume() }, "onPostResume"
        )
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?) {
        delegateMethod(
            { dialogId: Int, d: Dialog? -> super.onPrepareDialog(dialogId, d) }, "onPrepareDialog", id, dialog
        )
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?) {
        delegateMethod(
            { dialogId: Int, d: Dialog?, bundle: Bundle? -> super.onPrepareDialog(dialogId, d, bundle) },
            "onPrepareDialog",
            id, dialog, args
        )
    }

    override fun onPrepareNavigateUpTaskStack(builder: TaskStackBuilder?) {
        delegateMethod(
            { b: TaskStackBuilder? -> super.onPrepareNavigateUpTaskStack(b) },
            "onPrepareNavigateUpTaskStack", builder
        )
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return delegateMethod(
            { m: Menu -> super.onPrepareOptionsMenu(m) }, "onPrepareOptionsMenu", menu
        )
    }

    override fun onPreparePanel(featureId: Int, v: View?, menu: Menu): Boolean {
        return delegateMethod(
            { feature: Int, view: View?, m: Menu -> super.onPreparePanel(feature, view, m) },
            "onPreparePanel", featureId, v, menu
        )
    }

    override fun onProvideAssistContent(outContent: AssistContent?) {
        delegateMethod(
            { content: AssistContent? -> super.onProvideAssistContent(content) },
            "onProvideAssistContent", outContent
        )
    }

    override fun onProvideAssistData(data: Bundle?) {
        delegateMethod(
            { bundle: Bundle? -> super.onProvideAssistData(bundle) }, "onProvideAssistData", data
        )
    }

    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>?, menu: Menu?, deviceId: Int
    ) {
        delegateMethod(
            { list: MutableList<KeyboardShortcutGroup>?, m: Menu?, device: Int ->
                super.onProvideKeyboardShortcuts(list, m, device)
            },
            "onProvideKeyboardShortcuts",
            data, menu, deviceId
        )
    }

    override fun onProvideReferrer(): Uri? {
        return delegateMethod(
            { super.onProvideReferrer() }, "onProvideReferrer"
        )
    }

    /**
     * The permission and grant arrays reach the handler as they arrive, paired by index.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        delegateMethod(
            { code: Int, perms: Array<String>, results: IntArray ->
                super.onRequestPermissionsResult(code, perms, results)
            },
            "onRequestPermissionsResult",
            requestCode, permissions, grantResults
        )
    }

    override fun onRestart() {
        delegateMethod(
            { super.onRestart() }, "onRestart"
        )
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Both restore overloads share the `__onRestoreInstanceState` handler name.
        delegateMethod(
            { bundle: Bundle -> super.onRestoreInstanceState(bundle) }, "onRestoreInstanceState", savedInstanceState
        )
    }

    override fun onRestoreInstanceState(
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        delegateMethod(
            { bundle: Bundle?, persistable: PersistableBundle? ->
                super.onRestoreInstanceState(bundle, persistable)
            },
            "onRestoreInstanceState",
            savedInstanceState,
            persistentState
        )
    }

    override fun onResume() {
        delegateMethod(
            { super.onResume() }, "onResume"
        )
    }

    override fun onResumeFragments() {
        delegateMethod(
            { super.onResumeFragments() }, "onResumeFragments"
        )
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return delegateMethod(
            { super.onRetainCustomNonConfigurationInstance() },
            "onRetainCustomNonConfigurationInstance"
        )
    }

    /**
     * If a handler exists and does not call super_onSaveInstanceState, the state that super would
     * write into outState is not written.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        delegateMethod(
            { bundle: Bundle -> super.onSaveInstanceState(bundle) }, "onSaveInstanceState", outState
        )
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        delegateMethod(
            { bundle: Bundle, persistable: PersistableBundle -> super.onSaveInstanceState(bundle, persistable) },
            "onSaveInstanceState", outState, outPersistentState
        )
    }

    override fun onSearchRequested(): Boolean {
        return delegateMethod(
            { super.onSearchRequested() }, "onSearchRequested"
        )
    }

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        return delegateMethod(
            { e: SearchEvent? -> super.onSearchRequested(e) }, "onSearchRequested", searchEvent
        )
    }

    /**
     * Lifecycle callbacks such as onStart, onResume, onPause and onStop expect the base call. A
     * handler for them should call the matching super_ method.
     */
    override fun onStart() {
        delegateMethod(
            { super.onStart() }, "onStart"
        )
    }

    override fun onStateNotSaved() {
        delegateMethod(
            { super.onStateNotSaved() }, "onStateNotSaved"
        )
    }

    override fun onStop() {
        delegateMethod(
            { super.onStop() }, "onStop"
        )
    }

    override fun onSupportActionModeFinished(mode: androidx.appcompat.view.ActionMode) {
        delegateMethod(
            { m: androidx.appcompat.view.ActionMode -> super.onSupportActionModeFinished(m) },
            "onSupportActionModeFinished", mode
        )
    }

    override fun onSupportActionModeStarted(mode: androidx.appcompat.view.ActionMode) {
        delegateMethod(
            { m: androidx.appcompat.view.ActionMode -> super.onSupportActionModeStarted(m) },
            "onSupportActionModeStarted", mode
        )
    }

    override fun onSupportContentChanged() {
        delegateMethod(
            { super.onSupportContentChanged() }, "onSupportContentChanged"
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        return delegateMethod(
            { super.onSupportNavigateUp() }, "onSupportNavigateUp"
        )
    }

    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        delegateMethod(
            { isTop: Boolean -> super.onTopResumedActivityChanged(isTop) },
            "onTopResumedActivityChanged",
            isTopResumedActivity
        )
    }

    /**
     * Touch and trackball events report consumption through the handler's Boolean, just as key
     * events do.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return delegateMethod(
            { e: MotionEvent? -> super.onTouchEvent(e) }, "onTouchEvent", event
        )
    }

    override fun onTrackballEvent(event: MotionEvent?): Boolean {
        return delegateMethod(
            { e: MotionEvent? -> super.onTrackballEvent(e) }, "onTrackballEvent", event
        )
    }

    override fun onTrimMemory(level: Int) {
        delegateMethod(
            { l: Int -> super.onTrimMemory(l) }, "onTrimMemory", level
        )
    }

    override fun onUserInteraction() {
        delegateMethod(
            { super.onUserInteraction() }, "onUserInteraction"
        )
    }

    override fun onUserLeaveHint() {
        delegateMethod(
            { super.onUserLeaveHint() }, "onUserLeaveHint"
        )
    }

    override fun onVisibleBehindCanceled() {
        delegateMethod(
            { super.onVisibleBehindCanceled() }, "onVisibleBehindCanceled"
        )
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        delegateMethod(
            { p: WindowManager.LayoutParams? -> super.onWindowAttributesChanged(p) },
            "onWindowAttributesChanged", params
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        delegateMethod(
            { focused: Boolean -> super.onWindowFocusChanged(focused) }, "onWindowFocusChanged", hasFocus
        )
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        // Both onWindowStartingActionMode overloads share one handler name. The second passes the
        // action mode type as an extra argument.
        return delegateMethod(
            { cb: ActionMode.Callback? -> super.onWindowStartingActionMode(cb) },
            "onWindowStartingActionMode", callback
        )
    }

    override fun onWindowStartingActionMode(
        callback: ActionMode.Callback?,
        type: Int
    ): ActionMode? {
        return delegateMethod(
            { cb: ActionMode.Callback?, t: Int -> super.onWindowStartingActionMode(cb, t) },
            "onWindowStartingActionMode",
            callback, type
        )
    }

    override fun onWindowStartingSupportActionMode(callback: androidx.appcompat.view.ActionMode.Callback): androidx.appcompat.view.ActionMode? {
        return delegateMethod(
            { cb: androidx.appcompat.view.ActionMode.Callback -> super.onWindowStartingSupportActionMode(cb) },
            "onWindowStartingSupportActionMode",
            callback
        )
    }

    // Called from scripts to run the default implementation; the result is kept for doDelegateMethod.

    fun super_onActionModeFinished(mode: ActionMode?) {
        // Void callbacks record success(Unit) only after super returns. If super throws,
        // superResult stays unset, and doDelegateMethod then runs the default itself.
        super.onActionModeFinished(mode)
        superResult = Result.success(Unit)
    }

    fun super_onActionModeStarted(mode: ActionMode?) {
        super.onActionModeStarted(mode)
        superResult = Result.success(Unit)
    }

    fun super_onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        superResult = Result.success(Unit)
    }

    fun super_onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        superResult = Result.success(Unit)
    }

    fun super_onAttachedToWindow() {
        super.onAttachedToWindow()
        superResult = Result.success(Unit)
    }

    fun super_onBackPressed() {
        super.onBackPressed()
        superResult = Result.success(Unit)
    }

    fun super_onChildTitleChanged(childActivity: Activity?, title: CharSequence?) {
        super.onChildTitleChanged(childActivity, title)
        superResult = Result.success(Unit)
    }

    fun super_onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        superResult = Result.success(Unit)
    }

    fun super_onContentChanged() {
        super.onContentChanged()
        superResult = Result.success(Unit)
    }

    fun super_onContextItemSelected(item: MenuItem): Boolean {
        // Value-returning callbacks record the default's result and also return it, so a script
        // can inspect that value before returning its own.
        return super.onContextItemSelected(item).also { superResult = Result.success(it) }
    }

    fun super_onContextMenuClosed(menu: Menu) {
        super.onContextMenuClosed(menu)
        superResult = Result.success(Unit)
    }

    fun super_onCreate(savedInstanceState: Bundle?) {
        // An `__onCreate` handler must reach this call. Android rejects an onCreate that never
        // calls the base implementation.
        super.onCreate(savedInstanceState)
        superResult = Result.success(Unit)
    }

    fun super_onCreateDescription(): CharSequence? {
        return super.onCreateDescription().also { superResult = Result.success(it) }
    }

    fun super_onCreateDialog(id: Int): Dialog {
        return super.onCreateDialog(id).also { superResult = Result.success(it) }
    }

    fun super_onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu).also { superResult = Result.success(it) }
    }

    fun super_onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return super.onCreatePanelMenu(featureId, menu).also { superResult = Result.success(it) }
    }

    fun super_onCreatePanelView(featureId: Int): View? {
        return super.onCreatePanelView(featureId).also { superResult = Result.success(it) }
    }

    fun super_onCreateThumbnail(outBitmap: Bitmap?, canvas: Canvas?): Boolean {
        return super.onCreateThumbnail(outBitmap, canvas).also { superResult = Result.success(it) }
    }

    fun super_onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(name, context, attrs).also { superResult = Result.success(it) }
    }

    fun super_onDestroy() {
        super.onDestroy()
        superResult = Result.success(Unit)
    }

    fun super_onDetachedFromWindow() {
        super.onDetachedFromWindow()
        superResult = Result.success(Unit)
    }

    fun super_onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        superResult = Result.success(Unit)
    }

    fun super_onGenericMotionEvent(event: MotionEvent?): Boolean {
        return super.onGenericMotionEvent(event).also { superResult = Result.success(it) }
    }

    fun super_onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event).also { superResult = Result.success(it) }
    }

    fun super_onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyLongPress(keyCode, event).also { superResult = Result.success(it) }
    }

    fun super_onKeyShortcut(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyShortcut(keyCode, event).also { superResult = Result.success(it) }
    }

    fun super_onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyUp(keyCode, event).also { superResult = Result.success(it) }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun super_onLocalVoiceInteractionStarted() {
        super.onLocalVoiceInteractionStarted()
        superResult = Result.success(Unit)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun super_onLocalVoiceInteractionStopped() {
        super.onLocalVoiceInteractionStopped()
        superResult = Result.success(Unit)
    }

    fun super_onLowMemory() {
        super.onLowMemory()
        superResult = Result.success(Unit)
    }

    fun super_onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return super.onMenuOpened(featureId, menu).also { superResult = Result.success(it) }
    }

    fun super_onNavigateUp(): Boolean {
        return super.onNavigateUp().also { superResult = Result.success(it) }
    }

    fun super_onNavigateUpFromChild(child: Activity?): Boolean {
        return super.onNavigateUpFromChild(child).also { superResult = Result.success(it) }
    }

    fun super_onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        superResult = Result.success(Unit)
    }

    fun super_onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item).also { superResult = Result.success(it) }
    }

    fun super_onOptionsMenuClosed(menu: Menu?) {
        super.onOptionsMenuClosed(menu)
        superResult = Result.success(Unit)
    }

    fun super_onPanelClosed(featureId: Int, menu: Menu) {
        super.onPanelClosed(featureId, menu)
        superResult = Result.success(Unit)
    }

    fun super_onPause() {
        super.onPause()
        superResult = Result.success(Unit)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    fun super_onPictureInPictureRequested(): Boolean {
        return super.onPictureInPictureRequested().also { superResult = Result.success(it) }
    }

    fun super_onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        superResult = Result.success(Unit)
    }

    fun super_onPostResume() {
        super.onPostResume()
        superResult = Result.success(Unit)
    }

    fun super_onPrepareDialog(id: Int, dialog: Dialog?) {
        super.onPrepareDialog(id, dialog)
        superResult = Result.success(Unit)
    }

    fun super_onPrepareOptionsMenu(menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu).also { superResult = Result.success(it) }
    }

    fun super_onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return super.onPreparePanel(featureId, view, menu).also { superResult = Result.success(it) }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun super_onProvideAssistContent(outContent: AssistContent?) {
        super.onProvideAssistContent(outContent)
        superResult = Result.success(Unit)
    }

    fun super_onProvideAssistData(data: Bundle?) {
        super.onProvideAssistData(data)
        superResult = Result.success(Unit)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun super_onProvideReferrer(): Uri? {
        return super.onProvideReferrer().also { superResult = Result.success(it) }
    }

    fun super_onRestart() {
        super.onRestart()
        superResult = Result.success(Unit)
    }

    fun super_onResume() {
        super.onResume()
        superResult = Result.success(Unit)
    }

    fun super_onResumeFragments() {
        super.onResumeFragments()
        superResult = Result.success(Unit)
    }

    fun super_onRetainCustomNonConfigurationInstance(): Any? {
        return super.onRetainCustomNonConfigurationInstance().also { superResult = Result.success(it) }
    }

    @SuppressLint("MissingSuperCall")
    fun super_onSaveInstanceState(outState: Bundle) {
        // Writes the activity's view and fragment state into outState. A handler that skips this
        // call loses that state.
        super.onSaveInstanceState(outState)
        superResult = Result.success(Unit)
    }

    fun super_onSearchRequested(): Boolean {
        return super.onSearchRequested().also { superResult = Result.success(it) }
    }

    fun super_onStart() {
        super.onStart()
        superResult = Result.success(Unit)
    }

    fun super_onStateNotSaved() {
        super.onStateNotSaved()
        superResult = Result.success(Unit)
    }

    fun super_onStop() {
        super.onStop()
        superResult = Result.success(Unit)
    }

    fun super_onSupportActionModeFinished(mode: androidx.appcompat.view.ActionMode) {
        super.onSupportActionModeFinished(mode)
        superResult = Result.success(Unit)
    }

    fun super_onSupportActionModeStarted(mode: androidx.appcompat.view.ActionMode) {
        super.onSupportActionModeStarted(mode)
        superResult = Result.success(Unit)
    }

    fun super_onSupportContentChanged() {
        super.onSupportContentChanged()
        superResult = Result.success(Unit)
    }

    fun super_onSupportNavigateUp(): Boolean {
        return super.onSupportNavigateUp().also { superResult = Result.success(it) }
    }

    fun super_onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event).also { superResult = Result.success(it) }
    }

    fun super_onTrackballEvent(event: MotionEvent?): Boolean {
        return super.onTrackballEvent(event).also { superResult = Result.success(it) }
    }

    fun super_onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        superResult = Result.success(Unit)
    }

    fun super_onUserInteraction() {
        super.onUserInteraction()
        superResult = Result.success(Unit)
    }

    fun super_onUserLeaveHint() {
        super.onUserLeaveHint()
        superResult = Result.success(Unit)
    }

    fun super_onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled()
        superResult = Result.success(Unit)
    }

    fun super_onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        super.onWindowAttributesChanged(params)
        superResult = Result.success(Unit)
    }

    fun super_onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        superResult = Result.success(Unit)
    }

    fun super_onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return super.onWindowStartingActionMode(callback).also { superResult = Result.success(it) }
    }

    fun super_onWindowStartingSupportActionMode(callback: androidx.appcompat.view.ActionMode.Callback): androidx.appcompat.view.ActionMode? {
        return super.onWindowStartingSupportActionMode(callback).also { superResult = Result.success(it) }
    }

    fun super_onAttachFragment(fragment: androidx.fragment.app.Fragment) {
        // Overloads like this one share a name with earlier super_ methods and differ only in
        // parameter types or count.
        super.onAttachFragment(fragment)
        superResult = Result.success(Unit)
    }

    fun super_onCreateDialog(id: Int, args: Bundle?): Dialog? {
        return super.onCreateDialog(id, args).also { superResult = Result.success(it) }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun super_onSearchRequested(searchEvent: SearchEvent?): Boolean {
        return super.onSearchRequested(searchEvent).also { superResult = Result.success(it) }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun super_onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        return super.onWindowStartingActionMode(callback, type).also { superResult = Result.success(it) }
    }

    companion object {
        /**
         * Key for the activity id, used both as the launch intent extra and as the saved-state
         * entry that onCreate reads.
         */
        private const val KEY_ACTIVITY_ID = "lormerex.ACTIVITY_ID"
        /**
         * Id under which LaunchTask registers and starts the first script activity.
         */
        private const val MAIN_ACTIVITY_ID = "main"
    }
}
