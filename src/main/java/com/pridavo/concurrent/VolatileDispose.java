package com.pridavo.concurrent;

/** Holds one value that another thread sets; blockedGet waits until it is set. */
public class VolatileDispose<T> {
    private volatile T value;
    private volatile boolean set;

    public synchronized void setAndNotify(T value) {
        this.value = value;
        this.set = true;
        notifyAll();
    }

    public synchronized T blockedGet() {
        while (!set) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return value;
    }
}
