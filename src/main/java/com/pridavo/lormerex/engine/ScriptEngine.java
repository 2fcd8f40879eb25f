/*
 * Defines the contract for a script engine and a base that holds its per-run state: id, tags,
 * thread, last uncaught exception and destroy listener. The caller's init records the thread. cwd
 * and getSource read the "execute_path" and "source" tags, and execute forwards to doExecution.
 * destroy runs the subclass hook and then the listener.
 */
package com.pridavo.lormerex.engine;

import com.pridavo.lormerex.script.ScriptSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface ScriptEngine<S extends ScriptSource> {
    Object execute(S source);

    String cwd();

    void destroy();

    void forceStop();

    int getId();

    void setId(int id);

    S getSource();

    Object getTag(String key);

    void setTag(String key, Object value);

    Thread getThread();

    Throwable getUncaughtException();

    void uncaughtException(Throwable e);

    void init();

    boolean isDestroyed();

    void put(String name, Object value);

    void setOnDestroyListener(OnDestroyListener listener);

    interface OnDestroyListener {
        void onDestroy(ScriptEngine<?> engine);
    }

    abstract class AbstractScriptEngine<S extends ScriptSource> implements ScriptEngine<S> {
        /**
         * Tags can be set and read from different threads, so the map is synchronized; cwd and
         * getSource depend on the "execute_path" and "source" keys.
         */
        private final Map<String, Object> tags = Collections.synchronizedMap(new HashMap<>());
        private volatile boolean destroyed;
        private volatile Throwable uncaughtException;
        private OnDestroyListener onDestroyListener;
        private Thread thread;
        /**
         * The id stays -1 until setId assigns one.
         */
        private int id = -1;

        @Override
        public Object execute(S source) {
            return doExecution(source);
        }

        protected abstract Object doExecution(S source);

        @Override
        public String cwd() {
            return (String) getTag("execute_path");
        }

        @Override
        public synchronized void destroy() {
            // destroy is synchronized and guarded by the flag, so onDestroy and the listener run
            // at most once even under repeated or concurrent calls.
            if (destroyed) {
                return;
            }
            destroyed = true;
            onDestroy();
            if (onDestroyListener != null) {
                onDestroyListener.onDestroy(this);
            }
        }

        protected void onDestroy() {
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public void setId(int id) {
            this.id = id;
        }

        @Override
        @SuppressWarnings("unchecked")
        public S getSource() {
            return (S) getTag("source");
        }

        @Override
        public Object getTag(String key) {
            return tags.get(key);
        }

        @Override
        public void setTag(String key, Object value) {
            tags.put(key, value);
        }

        @Override
        public Thread getThread() {
            return thread;
        }

        @Override
        public Throwable getUncaughtException() {
            return uncaughtException;
        }

        @Override
        public void uncaughtException(Throwable e) {
            // The exception is only stored; a later call overwrites an earlier one.
            uncaughtException = e;
        }

        @Override
        public void init() {
            // The thread calling init is recorded, and subclasses such as the Rhino engine
            // interrupt it in forceStop.
            thread = Thread.currentThread();
        }

        @Override
        public boolean isDestroyed() {
            return destroyed;
        }

        @Override
        public void setOnDestroyListener(OnDestroyListener listener) {
            onDestroyListener = listener;
        }
    }
}
