package com.pridavo.lormerex.execution;

import com.pridavo.lormerex.engine.ScriptEngine;

import m4.CompletableDeferred;
import m4.CompletableDeferredImpl;

import u3.Continuation;

public final class ScriptExecutionKt {
    public static final Object getEngineAsync(ScriptExecution execution, Continuation<? super ScriptEngine<?>> continuation) {
        ScriptEngine engine = execution.getEngine();
        if (engine != null) {
            return engine;
        }
        CompletableDeferredImpl defferd = new CompletableDeferredImpl<>(null);
        execution.addOnEngineReadyListener(new ScriptExecution.OnEngineReadyListener() {
            @Override
            public void onEngineReady(ScriptEngine<?> engine) {
                CompletableDeferred async = defferd;
                async.complete(engine);
            }
        });
        return defferd.await(continuation);
    }
}
