/*
 * Singleton one-argument function that turns a V8Runtime into a V8JavaBridge. It first initializes
 * PlutoJS from the runtime's pointer and the bridge script.
 */
package org.lormerex.autojspro.v8;

import app.v8.bridge.V8JavaBridge;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import lantato.V8Runtime;

public final class V8JavaSetup extends Lambda implements Function1 {
    public static final V8JavaSetup INSTANCE = new V8JavaSetup();

    public V8JavaSetup() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        V8Runtime runtime = (V8Runtime) o;
        return new V8JavaBridge(runtime, PlutoJS.initRuntime(runtime.getV8RuntimePtr(), V8JavaBridge.Companion.getBridgeScript()));
    }
}
