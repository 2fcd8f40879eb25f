// Stand-in for J2V8's V8Object: a handle to a JS object, with property access and method calls.
package org.lormerex.autojspro.v8.j2v8;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Keeps a Rhino object and reads, writes and calls it through v8.run. Unlike J2V8, where released
 * objects throw IllegalStateException, get, add and the execute methods never check isReleased.
 * Release only sets a flag and frees nothing.
 */
public class V8Object extends V8Value {
    public V8Object(V8 v8) {
        this.v8 = v8;
        this.value = v8.run(cx -> cx.newObject(v8.scope), false);
    }

    protected V8Object() {
    }

    V8Object(V8 v8, Scriptable object) {
        this.v8 = v8;
        this.value = object;
    }

    Scriptable obj() {
        return (Scriptable) value;
    }

    public Object get(String key) {
        return v8.run(cx -> v8.toJava(ScriptableObject.getProperty(obj(), key)), false);
    }

    public V8Object getObject(String key) {
        return V8.asObject(get(key), key);
    }

    V8Object put(String key, Object javaValue) {
        v8.run(cx -> {
            ScriptableObject.putProperty(obj(), key, v8.toJS(javaValue));
            return null;
        }, false);
        return this;
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, value);
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    public V8Object addUndefined(String key) {
        return put(key, V8.getUndefined());
    }

    public V8Object registerJavaMethod(JavaCallback callback, String name) {
        v8.run(cx -> {
            ScriptableObject.putProperty(obj(), name, new V8.HostFunction(v8, callback, null, name));
            return null;
        }, false);
        return this;
    }

    public Object executeFunction(String name, V8Array parameters) {
        return v8.run(cx -> {
            Object fn = ScriptableObject.getProperty(obj(), name);
            if (!(fn instanceof Callable)) {
                throw new V8ResultUndefined(name + " is not a function");
            }
            Object[] args = parameters == null ? new Object[0] : cx.getElements(parameters.obj());
            return v8.toJava(((Callable) fn).call(cx, v8.scope, obj(), args));
        }, true);
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        Object result = executeFunction(name, parameters);
        if (result instanceof V8Value) {
            ((V8Value) result).release();
        }
    }

    public V8Object executeObjectFunction(String name, V8Array parameters) {
        return V8.asObject(executeFunction(name, parameters), name);
    }

    public String executeStringFunction(String name, V8Array parameters) {
        return V8.as(executeFunction(name, parameters), String.class, name);
    }

    @Override
    public V8Object twin() {
        return (V8Object) super.twin();
    }

    @Override
    public String toString() {
        if (isReleased() || v8 == null || v8.isReleased() || Thread.currentThread() != v8.thread) {
            return "[" + getClass().getSimpleName() + " " + objectHandle + "]";
        }
        return v8.run(cx -> Context.toString(value), false);
    }

    // J2V8's undefined value: every instance equals every other
    public static class Undefined extends V8Object {
        @Override
        public boolean isUndefined() {
            return true;
        }

        @Override
        public boolean isReleased() {
            return false;
        }

        @Override
        public void release() {
        }

        /**
         * In J2V8, reading a property of undefined throws UnsupportedOperationException. This stub
         * instead returns the undefined value itself, so chained lookups keep going.
         */
        @Override
        public Object get(String key) {
            return this;
        }

        @Override
        public V8Object twin() {
            return this;
        }

        @Override
        public boolean equals(Object that) {
            return that instanceof V8Value && ((V8Value) that).isUndefined();
        }

        @Override
        public int hashCode() {
            return 919;
        }

        @Override
        public String toString() {
            return "undefined";
        }
    }
}
