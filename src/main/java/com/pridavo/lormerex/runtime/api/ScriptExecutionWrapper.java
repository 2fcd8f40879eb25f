/*
 * Forwards every ScriptExecution call to a wrapped execution, with one exception. getEngine pairs
 * the returned engine with a stored RhinoJavaScriptEngine inside an EngineWrapper. It also adds
 * waitForEngineReady, which lets a caller block until the wrapped execution reports an engine.
 * Configuration, id, source, listener registration, start and toString all pass straight through.
 */
package com.pridavo.lormerex.runtime.api;

import com.pridavo.lormerex.engine.RhinoJavaScriptEngine;
import com.pridavo.lormerex.engine.ScriptEngine;
import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ScriptExecution;
import com.pridavo.lormerex.execution.ScriptExecutionListener;
import com.pridavo.lormerex.script.ScriptSource;
import com.pridavo.concurrent.VolatileDispose;

public final class ScriptExecutionWrapper implements ScriptExecution {
   private final RhinoJavaScriptEngine myEngine;
   private final ScriptExecution execution;

   public ScriptExecutionWrapper(RhinoJavaScriptEngine myEngine, ScriptExecution execution) {
      this.myEngine = myEngine;
      this.execution = execution;
   }

   @Override
   public ExecutionConfig getConfig() {
      return this.execution.getConfig();
   }

   @Override
   public ScriptEngine<?> getEngine() {
      ScriptEngine engine = this.execution.getEngine();
      EngineWrapper wrapper;
      if (engine != null) {
         // A new EngineWrapper is built on every call, so two calls return distinct objects around
         // the same engine.
         wrapper = new EngineWrapper<>(this.myEngine, engine);
      } else {
         // If the wrapped execution has no engine yet, the caller gets null rather than a wrapper.
         wrapper = null;
      }

      return wrapper;
   }

   @Override
   public int getId() {
      return this.execution.getId();
   }

   @Override
   public ScriptSource getSource() {
      return this.execution.getSource();
   }

   @Override
   public void addOnEngineReadyListener(ScriptExecution.OnEngineReadyListener listener) {
      this.execution.addOnEngineReadyListener(listener);
   }

   @Override
   public boolean addScriptExecutionListener(ScriptExecutionListener listener) {
      return this.execution.addScriptExecutionListener(listener);
   }

   @Override
   public boolean removeScriptExecutionListener(ScriptExecutionListener listener) {
      return this.execution.removeScriptExecutionListener(listener);
   }

   @Override
   public void start() {
      this.execution.start();
   }

   // Blocks the calling thread until the wrapped execution has an engine.
   public final void waitForEngineReady() {
      // When the engine already exists, no listener is registered and the method returns at once.
      if (this.execution.getEngine() != null) {
         return;
      }

      // engineReady starts empty. The listener's setAndNotify(true) call is what releases the
      // blockedGet wait at the end of this method.
      final VolatileDispose<Boolean> engineReady = new VolatileDispose<>();
      this.execution.addOnEngineReadyListener(new ScriptExecution.OnEngineReadyListener() {
         @Override
         public void onEngineReady(ScriptEngine<?> engine) {
            engineReady.setAndNotify(true);
         }
      });
      engineReady.blockedGet();
   }

   @Override
   public String toString() {
      return this.execution.toString();
   }
}
