/*
 * A base for JavaScript engines that keeps the engine-argument map given at construction and
 * leaves console access and event emission, by value or JSON text, to subclasses.
 */
package com.pridavo.lormerex.engine;

import com.pridavo.lormerex.runtime.api.Console;
import com.pridavo.lormerex.script.JavaScriptSource;

import java.util.Map;

public abstract class JavaScriptEngine extends ScriptEngine.AbstractScriptEngine<JavaScriptSource> {
    /**
     * The map is held as passed in, and getEngineArgs returns that same reference.
     */
    private final Map<String, Object> engineArgs;

    public JavaScriptEngine(Map<String, Object> engineArgs) {
        this.engineArgs = engineArgs;
    }

    public Map<String, Object> getEngineArgs() {
        return engineArgs;
    }

    public abstract Console getConsole();

    public abstract void emit(String eventName, Object... args);

    public abstract void emitJson(String eventName, String... json);
}
