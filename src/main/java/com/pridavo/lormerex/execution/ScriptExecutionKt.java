/*
 * Suspends until an execution's script engine exists. It returns the engine at once when one is
 * present; otherwise it registers an engine-ready listener that completes a deferred value, then
 * awaits that value through the given continuation.
 */
package com.pridavo.lormerex.execution;

import com.pridavo.lormerex.engine.ScriptEngine;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

import kotlin.coroutines.Continuation;

public final class ScriptExecutionKt {
    public static final Object getEngineAsync(ScriptExecution execution, Continuation<? super ScriptEngine<?>> continuation) {
        ScriptEngine engine = execution.getEngine();
        if (engine != null) {
            return engine;
        }
        // With a null parent job, the deferred is not bound to any coroutine's lifecycle; only the
        // awaiting call depends on the caller's cancellation.
        CompletableDeferred deferred = CompletableDeferredKt.CompletableDeferred((Job) null);
        execution.addOnEngineReadyListener(new ScriptExecution.OnEngineReadyListener() {
            @Override
            public void onEngineReady(ScriptEngine<?> engine) {
                deferred.complete(engine);
            }
        });
        return deferred.await(continuation);
    }
}
