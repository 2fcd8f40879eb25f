/*
 * Web view for script-built UIs. Each constructor calls the matching superclass constructor, then
 * captures the runtime of the PlutoJS instance current at creation. If the current script engine
 * leads to a dynamic asset manager, the constructor also adds its shared libraries. Promises
 * requested by the view are V8Promise objects bound to that runtime, and strings are single-quoted
 * by escapeToStr. Errors other than DeadRuntimeException go to the global console.
 */
package org.lormerex.autojspro.v8.api.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import kotlin.jvm.internal.Intrinsics;

import com.pridavo.lormerex.LormeRex;
import com.pridavo.widget.EventWebView;

import app.engine.v8.V8ScriptEngine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal;
import org.lormerex.autojspro.v8.internal.ui.V8AndroidContext;
import org.lormerex.autojspro.v8.j2v8.DeadRuntimeException;
import org.lormerex.autojspro.v8.util.V8Promise;
import org.mozilla.javascript.ScriptRuntime;

import promise.Resolver;

import lantato.V8Runtime;

@Keep
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public final class V8WebView extends EventWebView {
    /**
     * Id-to-view cache used by _$_findCachedViewById. Entries stay until _$_clearFindViewByIdCache
     * is called.
     */
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap<>();
    /**
     * Runtime of the PlutoJS instance current when the view was built. newPromise binds every
     * promise to it.
     */
    private final V8Runtime runtime;

    /**
     * Building the view with no current PlutoJS makes checkNotNull throw, so it must be created
     * while a script runtime is current.
     */
    public V8WebView(Context context) {
        super(context);
        PlutoJS js = PlutoJS.Companion.current();
        Intrinsics.checkNotNull(js);
        this.runtime = js.runtime;
        // The runtime and the asset manager come from two separate lookups.
        // PlutoJS.Companion.current() gives the runtime, while the engine's module installer gives
        // the engine whose chain leads to the asset manager.
        V8ScriptEngine v8ScriptEngine = V8ScriptEngine.Companion.getModuleInstaller().current();
        PlutoJS enginePlutoJS =null;
        // Any link of engine, PlutoJS, global, Android context or asset manager may be null. A
        // null anywhere skips addSharedLibraries without an error.
        if (v8ScriptEngine != null){
            enginePlutoJS = v8ScriptEngine.getPlutoJs();
        }
        V8LormeRexGlobal v8LormeRexGlobal =null;
        if(enginePlutoJS != null){
            v8LormeRexGlobal =  enginePlutoJS.lormeRexGlobal;
        }
        V8AndroidContext v8AndroidContext =null;
        if(v8LormeRexGlobal != null){
            v8AndroidContext = v8LormeRexGlobal.androidContext;
        }

        app.usage.DynamicAssetManager dynamicAssetManager =null;
        if(v8AndroidContext != null){
            dynamicAssetManager = v8AndroidContext.getDynamicAssetManager();
        }

        if(dynamicAssetManager != null) {
            dynamicAssetManager.addSharedLibraries();
        }
    }

    @Override
    public String escapeToStr(String str) {
        if (str == null) {
            return null;
        }
        return new StringBuilder().append('\'').append(ScriptRuntime.escapeString(str, '\'')).append('\'').toString();
    }

    public V8WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same setup as the single-argument constructor: it requires a current PlutoJS, then adds
        // shared libraries only if the whole engine chain is present.
        PlutoJS js = PlutoJS.Companion.current();
        Intrinsics.checkNotNull(js);
        this.runtime = js.runtime;
        V8ScriptEngine v8ScriptEngine = V8ScriptEngine.Companion.getModuleInstaller().current();
        PlutoJS enginePlutoJS =null;
        if (v8ScriptEngine != null){
            enginePlutoJS = v8ScriptEngine.getPlutoJs();
        }
        V8LormeRexGlobal v8LormeRexGlobal =null;
        if(enginePlutoJS != null){
            v8LormeRexGlobal =  enginePlutoJS.lormeRexGlobal;
        }
        V8AndroidContext v8AndroidContext =null;
        if(v8LormeRexGlobal != null){
            v8AndroidContext = v8LormeRexGlobal.androidContext;
        }

        app.usage.DynamicAssetManager dynamicAssetManager =null;
        if(v8AndroidContext != null){
            dynamicAssetManager = v8AndroidContext.getDynamicAssetManager();
        }

        if(dynamicAssetManager != null) {
            dynamicAssetManager.addSharedLibraries();
        }
    }

    public V8WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Same setup as the other constructors; defStyleAttr is only handed to the superclass.
        PlutoJS js = PlutoJS.Companion.current();
        Intrinsics.checkNotNull(js);
        this.runtime = js.runtime;
        V8ScriptEngine v8ScriptEngine = V8ScriptEngine.Companion.getModuleInstaller().current();
        PlutoJS enginePlutoJS =null;
        if (v8ScriptEngine != null){
            enginePlutoJS = v8ScriptEngine.getPlutoJs();
        }
        V8LormeRexGlobal v8LormeRexGlobal =null;
        if(enginePlutoJS != null){
            v8LormeRexGlobal =  enginePlutoJS.lormeRexGlobal;
        }
        V8AndroidContext v8AndroidContext =null;
        if(v8LormeRexGlobal != null){
            v8AndroidContext = v8LormeRexGlobal.androidContext;
        }

        app.usage.DynamicAssetManager dynamicAssetManager =null;
        if(v8AndroidContext != null){
            dynamicAssetManager = v8AndroidContext.getDynamicAssetManager();
        }

        if(dynamicAssetManager != null) {
            dynamicAssetManager.addSharedLibraries();
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public V8WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        PlutoJS js = PlutoJS.Companion.current();
        Intrinsics.checkNotNull(js);
        this.runtime = js.runtime;
        V8ScriptEngine v8ScriptEngine = V8ScriptEngine.Companion.getModuleInstaller().current();
        PlutoJS enginePlutoJS =null;
        if (v8ScriptEngine != null){
            enginePlutoJS = v8ScriptEngine.getPlutoJs();
        }
        V8LormeRexGlobal v8LormeRexGlobal =null;
        if(enginePlutoJS != null){
            v8LormeRexGlobal =  enginePlutoJS.lormeRexGlobal;
        }
        V8AndroidContext v8AndroidContext =null;
        if(v8LormeRexGlobal != null){
            v8AndroidContext = v8LormeRexGlobal.androidContext;
        }

        app.usage.DynamicAssetManager dynamicAssetManager =null;
        if(v8AndroidContext != null){
            dynamicAssetManager = v8AndroidContext.getDynamicAssetManager();
        }

        if(dynamicAssetManager != null) {
            dynamicAssetManager.addSharedLibraries();
        }
    }

    public V8WebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        // Same setup again; privateBrowsing is only handed to the superclass.
        PlutoJS js = PlutoJS.Companion.current();
        Intrinsics.checkNotNull(js);
        this.runtime = js.runtime;
        V8ScriptEngine v8ScriptEngine = V8ScriptEngine.Companion.getModuleInstaller().current();
        PlutoJS enginePlutoJS =null;
        if (v8ScriptEngine != null){
            enginePlutoJS = v8ScriptEngine.getPlutoJs();
        }
        V8LormeRexGlobal v8LormeRexGlobal =null;
        if(enginePlutoJS != null){
            v8LormeRexGlobal =  enginePlutoJS.lormeRexGlobal;
        }
        V8AndroidContext v8AndroidContext =null;
        if(v8LormeRexGlobal != null){
            v8AndroidContext = v8LormeRexGlobal.androidContext;
        }

        app.usage.DynamicAssetManager dynamicAssetManager =null;
        if(v8AndroidContext != null){
            dynamicAssetManager = v8AndroidContext.getDynamicAssetManager();
        }

        if(dynamicAssetManager != null) {
            dynamicAssetManager.addSharedLibraries();
        }
    }

    public void _$_clearFindViewByIdCache() {
        this._$_findViewCache.clear();
    }

    /**
     * Misses are not cached, so an absent id is looked up again on each call.
     */
    public View _$_findCachedViewById(int id) {
        Map<Integer, View> viewCache = this._$_findViewCache;
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }

        }

        return view;
    }

    @Override
    public Resolver<Object> newPromise() {
        // Creates a new promise on each call, tied to the runtime captured at construction rather
        // than to whichever runtime is current later.
        return new V8Promise(this.runtime);
    }

    @Override
    public void onError(Throwable throwable) {
        // Errors of type DeadRuntimeException are dropped without logging, and all others are sent
        // to the global console.
        if (!(throwable instanceof DeadRuntimeException)) {
            LormeRex.getInstance().getGlobalConsole().error(throwable);
        }

    }
}
