// Stand-in for J2V8's V8Value: a handle to a JS value of a runtime (here a Rhino value).
package org.lormerex.autojspro.v8.j2v8;

import java.util.concurrent.atomic.AtomicLong;

public abstract class V8Value implements Releasable {
    private static final AtomicLong HANDLES = new AtomicLong();

    // unique per handle; two handles of one JS object differ
    public long objectHandle = HANDLES.incrementAndGet();
    protected V8 v8;
    // the Rhino value behind this handle
    Object value;
    private volatile boolean released;

    public V8 getRuntime() {
        return v8;
    }

    public boolean isUndefined() {
        return false;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }

    @Override
    public void close() {
        release();
    }

    public V8Value setWeak() {
        return this;
    }

    public V8Value twin() {
        return (V8Value) v8.toJava(value);
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof V8Value && ((V8Value) that).value == value;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(value);
    }
}
