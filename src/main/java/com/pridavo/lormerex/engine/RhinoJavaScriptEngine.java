/*
 * Runs JavaScript on Rhino. init enters one Context on the calling thread, builds standard
 * globals, and installs a CommonJS require rooted at the working directory. Scripts are evaluated
 * in that scope. put exposes Java values as globals, and emit calls the script's global emit
 * function. init must come before execute, put or emit, and destroy exits the Context.
 */
package com.pridavo.lormerex.engine;

import com.pridavo.lormerex.engine.module.BuiltInAndUrlModuleSourceProvider;
import com.pridavo.lormerex.runtime.api.Console;
import com.pridavo.lormerex.script.JavaScriptSource;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.RequireBuilder;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;

/** A JavaScript engine on Rhino: one Context and scope on the thread that calls init(). */
public class RhinoJavaScriptEngine extends JavaScriptEngine {
    private final Console console;
    private Context context;
    private ScriptableObject scriptable;

    public RhinoJavaScriptEngine(Console console) {
        super(new HashMap<>());
        this.console = console;
    }

    @Override
    public void init() {
        // super.init records the current thread for forceStop; Context.enter binds the Rhino
        // context to this same thread, so later execute and emit calls must happen on it.
        super.init();
        context = Context.enter();
        scriptable = context.initStandardObjects();
        // cwd reads the "execute_path" tag; when it is unset, modules resolve against "." instead,
        // and the soft cache keeps loaded modules only while memory allows.
        String cwd = cwd();
        new RequireBuilder()
                .setModuleScriptProvider(new SoftCachingModuleScriptProvider(new BuiltInAndUrlModuleSourceProvider("modules",
                        Collections.singletonList(new File(cwd == null ? "." : cwd).getAbsoluteFile().toURI()))))
                .setSandboxed(false)
                .createRequire(context, scriptable)
                .install(scriptable);
    }

    public ScriptableObject getScriptable() {
        return scriptable;
    }

    @Override
    protected Object doExecution(JavaScriptSource source) {
        return context.evaluateString(scriptable, source.getScript(), source.getName(), 1, null);
    }

    @Override
    public void put(String name, Object value) {
        // Context.javaToJS wraps the Java value so the script sees it as a JS object in the global
        // scope.
        ScriptableObject.putProperty(scriptable, name, Context.javaToJS(value, scriptable));
    }

    @Override
    public Console getConsole() {
        return console;
    }

    /** Calls the script's global emit(eventName, ...args) if it defines one. */
    @Override
    public void emit(String eventName, Object... args) {
        Object emit = ScriptableObject.getProperty(scriptable, "emit");
        if (emit instanceof Function) {
            // The event name goes first. For example, emit("tap", 3, 4) passes ["tap", 3, 4], and
            // zero args passes just ["tap"].
            Object[] callArgs = new Object[args.length + 1];
            callArgs[0] = eventName;
            System.arraycopy(args, 0, callArgs, 1, args.length);
            ((Function) emit).call(context, scriptable, scriptable, callArgs);
        }
    }

    @Override
    public void emitJson(String eventName, String... json) {
        Object[] args = new Object[json.length];
        for (int i = 0; i < json.length; i++) {
            // The reviver returns its value argument a[1] unchanged, so each string becomes its
            // plain parsed JSON value before emit receives it.
            args[i] = NativeJSON.parse(context, scriptable, json[i], (cx, scope, thisObj, a) -> a[1]);
        }
        emit(eventName, args);
    }

    @Override
    public void forceStop() {
        // The thread is null until init runs, in which case nothing happens.
        Thread thread = getThread();
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        // The context is only non-null if init entered one; Rhino requires exit on the entering
        // thread.
        if (context != null) {
            Context.exit();
        }
    }
}
