/*
 * Defines a running script's handle and a base class that tracks its id, listeners and debugger
 * wait. Each `AbstractScriptExecution` takes an id from a shared counter, and reads its source,
 * config and main listener from the task it wraps. Engine-ready listeners are queued until
 * `notifyEngineReady` runs, or are called at once if an engine already exists. Execution listeners
 * receive start, success and exception events; success or exception marks the run finished and
 * drops them. `waitForDebuggerIfNeeded` blocks until `debugerAttached` is called, when the config
 * asks for it.
 */
package com.pridavo.lormerex.execution;

import kotlin.jvm.functions.Function1;

import com.pridavo.lormerex.engine.ScriptEngine;
import com.pridavo.lormerex.script.ScriptSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

public interface ScriptExecution {
    /**
     * Means "no execution"; ids from `AbstractScriptExecution` start at 0 and count upward.
     */
    int NO_ID = -1;
    Companion Companion = new Companion();

    public interface OnEngineReadyListener {
        void onEngineReady(ScriptEngine<?> scriptEngine);
    }

    ExecutionConfig getConfig();

    int getId();

    ScriptEngine<?> getEngine();

    ScriptSource getSource();

    void addOnEngineReadyListener(OnEngineReadyListener onEngineReadyListener);

    boolean addScriptExecutionListener(ScriptExecutionListener scriptExecutionListener);

    boolean removeScriptExecutionListener(ScriptExecutionListener scriptExecutionListener);

    void start();

    public final class Companion {
        public static final int NO_ID = -1;

        private Companion() {
        }
    }

    abstract class AbstractScriptExecution implements ScriptExecution {
        public static final Companion Companion = new Companion();
        /**
         * Shared by all executions; `getAndIncrement` gives instances 0, 1, 2 and so on, in
         * construction order.
         */
        private static final AtomicInteger nextId = new AtomicInteger(0);
        private final int exectionId;
        /**
         * Both lists are plain `ArrayList`s, and they are touched only inside `synchronized(this)`
         * blocks.
         */
        private final List<OnEngineReadyListener> onEngineReadyListeners = new ArrayList();
        private final List<ScriptExecutionListener> scriptExecutionListeners = new ArrayList();
        private final ScriptExecutionTask task;
        /**
         * Volatile so that the unlocked check in `addScriptExecutionListener` sees a finished run;
         * it is set before the final notification.
         */
        private volatile boolean isFinished;
        /**
         * The lock and condition carry the debugger handshake; the volatile flag lets
         * `waitForDebuggerIfNeeded` skip locking once a debugger is attached.
         */
        private final ReentrantLock debuggerLock = new ReentrantLock();
        private final Condition debuggAttached = debuggerLock.newCondition();
        private volatile boolean isDebuggerAttatched;

        public final ScriptExecutionTask getTask() {
            return this.task;
        }

        public AbstractScriptExecution(ScriptExecutionTask task) {
            this.task = task;
            this.exectionId = nextId.getAndIncrement();
        }

        /**
         * Delivers an event to the task's own listener first, then to each added listener in
         * insertion order. A listener that throws is printed and skipped, so the rest still
         * receive the event. Callers hold the monitor, so listeners run while it is held.
         */
        private final void notify(Function1<? super ScriptExecutionListener, Unit> action) {
            ScriptExecutionListener listener = this.task.getListener();
            if (listener != null) {
                try {
                    action.invoke(listener);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            for (ScriptExecutionListener l : this.scriptExecutionListeners) {
                try {
                    action.invoke(l);
                } catch (Throwable th2) {
                    th2.printStackTrace();
                }
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            // Equality uses the exact runtime class and the id, which matches `hashCode` returning
            // the id.
            if (getId() != ((AbstractScriptExecution) other).getId()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return getId();
        }

        @Override
        public void addOnEngineReadyListener(OnEngineReadyListener listener) {
            // This fast path needs no lock. The check is repeated under the monitor that
            // `notifyEngineReady` also holds, so a listener is either queued for that drain or
            // called directly with the engine.
            ScriptEngine engine = getEngine();
            if (engine != null) {
                listener.onEngineReady(engine);
                return;
            }
            synchronized (this) {
                ScriptEngine engine2 = getEngine();
                if (engine2 == null) {
                    this.onEngineReadyListeners.add(listener);
                } else {
                    listener.onEngineReady(engine2);
                }
            }
        }

        /**
         * Calls each queued listener once, then clears the queue; later listeners are then handled
         * by the direct call in `addOnEngineReadyListener`.
         */
        public final void notifyEngineReady(ScriptEngine<?> engine) {
            synchronized (this) {
                for (OnEngineReadyListener listener : this.onEngineReadyListeners) {
                    listener.onEngineReady(engine);
                }
                this.onEngineReadyListeners.clear();
            }
        }

        public void notifyException(Throwable e) {
            // The flag is set before taking the monitor so that new listener additions are
            // refused. The list is cleared after delivery because no further events follow.
            this.isFinished = true;
            synchronized (this) {
                notify(listener -> {
                    listener.onException(this, e);
                    return Unit.INSTANCE;
                });
                this.scriptExecutionListeners.clear();
            }
        }

        public void notifyStart() {
            synchronized (this) {
                notify(listener -> {
                    listener.onStart(this);
                    return Unit.INSTANCE;
                });
            }
        }

        public void notifySuccess(Object result) {
            // Same ordering as `notifyException`: mark finished, deliver the event, then drop all
            // listeners.
            this.isFinished = true;
            synchronized (this) {
                notify(listener -> {
                    listener.onSuccess(this, result);
                    return Unit.INSTANCE;
                });
                this.scriptExecutionListeners.clear();
            }
        }

        @Override
        public boolean addScriptExecutionListener(ScriptExecutionListener listener) {
            // The cheap volatile read rejects additions after success or exception. The second
            // check under the monitor covers a finish that lands between that read and taking the
            // lock, when the list would already be cleared.
            if (this.isFinished) {
                return false;
            }
            synchronized (this) {
                if (!this.isFinished) {
                    return this.scriptExecutionListeners.add(listener);
                }
                return false;
            }
        }

        @Override
        public boolean removeScriptExecutionListener(ScriptExecutionListener listener) {
            boolean remove;
            synchronized (this) {
                remove = this.scriptExecutionListeners.remove(listener);
            }
            return remove;
        }

        @Override
        public int getId() {
            return this.exectionId;
        }

        @Override
        public ScriptSource getSource() {
            return this.task.getSource();
        }

        @Override
        public ExecutionConfig getConfig() {
            return this.task.getConfig();
        }

        /**
         * Sets the flag under the lock and wakes every waiting thread. If it runs before any wait,
         * later waits return immediately.
         */
        public final void debugerAttached() {
            ReentrantLock lock = this.debuggerLock;
            lock.lock();
            try {
                this.isDebuggerAttatched = true;
                this.debuggAttached.signalAll();
            } finally {
                lock.unlock();
            }
        }

        public final void waitForDebuggerIfNeeded() {
            // Under the lock the flag is rechecked in a loop, which covers spurious wakeups and an
            // attach between the first check and locking.
            if (this.task.getConfig().getWaitingForDebugger() && !this.isDebuggerAttatched) {
                ReentrantLock lock = this.debuggerLock;
                lock.lock();
                try {
                    while (!this.isDebuggerAttatched) {
                        this.debuggAttached.await();
                    }
                } catch (InterruptedException e) {
                    // rethrown unchecked so the method declares no checked exception
                    throw sneakyThrow(e);
                } finally {
                    lock.unlock();
                }
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        public static final class Companion {
            private Companion() {
            }
        }
    }
}
