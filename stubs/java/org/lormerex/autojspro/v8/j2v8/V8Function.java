// Stand-in for J2V8's V8Function: a JS function handle, or a JS function backed by a Java callback.
package org.lormerex.autojspro.v8.j2v8;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;

public class V8Function extends V8Object {
    public V8Function(V8 v8, a_2 callback) {
        this.v8 = v8;
        this.value = v8.run(cx -> new V8.HostFunction(v8, null, callback, null), false);
    }

    V8Function(V8 v8, Scriptable fn) {
        super(v8, fn);
    }

    // receiver null or undefined: the global object
    public Object call(V8Object receiver, V8Array parameters) {
        return v8.run(cx -> {
            Scriptable self = receiver == null || receiver.isUndefined() ? v8.scope : (Scriptable) receiver.value;
            Object[] args = parameters == null ? new Object[0] : cx.getElements((Scriptable) parameters.value);
            return v8.toJava(((Callable) value).call(cx, v8.scope, self, args));
        }, true);
    }

    @Override
    public V8Function twin() {
        return (V8Function) super.twin();
    }
}
