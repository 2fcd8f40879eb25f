// Stand-in for J2V8's V8Array: a handle to a JS array.
package org.lormerex.autojspro.v8.j2v8;

import java.io.Closeable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Wraps a Rhino NativeArray behind J2V8's V8Array methods. Unlike J2V8, which throws
 * IllegalStateException on a released value, no method here checks isReleased, so a released array
 * can still be read and pushed to.
 */
public class V8Array extends V8Object implements Closeable {
    public V8Array(V8 v8) {
        this.v8 = v8;
        this.value = v8.run(cx -> cx.newArray(v8.scope, 0), false);
    }

    V8Array(V8 v8, Scriptable array) {
        super(v8, array);
    }

    public int length() {
        return v8.run(cx -> (int) ((NativeArray) value).getLength(), false);
    }

    public Object get(int index) {
        return v8.run(cx -> v8.toJava(ScriptableObject.getProperty(obj(), index)), false);
    }

    public V8Object getObject(int index) {
        return V8.asObject(get(index), "[" + index + "]");
    }

    public V8Array getArray(int index) {
        return (V8Array) V8.asObject(get(index), "[" + index + "]");
    }

    public String getString(int index) {
        return V8.as(get(index), String.class, "[" + index + "]");
    }

    public int getInteger(int index) {
        return V8.as(get(index), Number.class, "[" + index + "]").intValue();
    }

    public boolean getBoolean(int index) {
        return V8.as(get(index), Boolean.class, "[" + index + "]");
    }

    // null, undefined, Integer/Double/Boolean/String, V8Value, Java arrays (made JS arrays)
    public V8Array push(Object value) {
        v8.run(cx -> {
            NativeArray array = (NativeArray) this.value;
            array.put((int) array.getLength(), array, v8.toJS(value));
            return null;
        }, false);
        return this;
    }

    public V8Array push(int value) {
        return push((Object) value);
    }

    public V8Array push(boolean value) {
        return push((Object) value);
    }

    public V8Array push(String value) {
        return push((Object) value);
    }

    public V8Array push(V8Value value) {
        return push((Object) value);
    }
}
