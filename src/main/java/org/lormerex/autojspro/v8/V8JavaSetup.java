package org.lormerex.autojspro.v8;

import bridge.V8Java;

import functions.OneArgFunction;

import lambdas.ArityLambda;

import runtime.V8Runtime;

/**
 * Given a runtime, it builds its V8Java bridge from the result of evaluating the bridge source in
 * that runtime.
 */
public final class V8JavaSetup extends ArityLambda implements OneArgFunction {
    public static final V8JavaSetup INSTANCE = new V8JavaSetup();

    public V8JavaSetup() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        V8Runtime it = (V8Runtime) o;
        // The argument must be a V8Runtime, or the cast throws.
        return new V8Java(it, PlutoJS.evaluateObject(it.getV8RuntimePtr(), (String) V8Java.v8JavaSource.getValue()));
    }
}
