/*
 * Connects Java proxy calls to JavaScript. handleInvocation either calls invokeProxy on a V8Object
 * impl or gives a V8ProxyValue impl a ProxyCall, which calls invokeProxy with the V8Object that
 * value supplies. invokeProxy calls a function receiver directly or calls the property named after
 * the method. CallInvoker converts the arguments, unwraps the result and releases the V8 handles
 * it created.
 */
package lantato;

import java.io.Closeable;
import java.lang.reflect.Method;

import app.v8.bridge.V8Helpers;
import app.v8.bridge.V8JavaBridge;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.Releasable;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import proxy.ProxyDelegate;
import kotlin.jvm.internal.Intrinsics;

public final class V8ProxyHandler extends ProxyDelegate implements Closeable {
    public static final CallInvoker invoker = new CallInvoker();
    public final V8JavaBridge javaBridge;
    /**
     * Must be a V8ProxyValue or a V8Object; anything else fails the cast in handleInvocation.
     */
    public final Object impl;

    public V8ProxyHandler(V8JavaBridge v8Java, Object impl) {
        Intrinsics.checkNotNullParameter(v8Java, "v8Java");
        Intrinsics.checkNotNullParameter(impl, "impl");
        this.javaBridge = v8Java;
        this.impl = impl;
    }

    // The script's result is converted to the method's return type.
    @Override
    protected Object handleInvocation(Object proxy, Method method, Object[] args) {
        Object result = this.impl instanceof V8ProxyValue
                ? ((V8ProxyValue) this.impl).invoke(new ProxyCall(this, method, args))
                : invokeProxy((V8Object) this.impl, method, args);
        // Void methods return null, and the script's result is discarded without conversion.
        return method.getReturnType() == void.class ? null : V8Helpers.toArrayElement(this.javaBridge, method.getReturnType(), result);
    }

    public final Object invokeProxy(V8Object receiver, Method method, Object[] args) {
        // A bare function is called for every method, with itself as this, whatever the method's
        // name.
        if (receiver instanceof V8Function) {
            return invoker.callFunction(this.javaBridge, (V8Function) receiver, receiver, args);
        }
        // The lookup uses only the simple name, so overloads reach the same script property.
        Object item = receiver.get(method.getName());
        if (item instanceof V8Function) {
            V8Function v8Function = (V8Function) item;
            try {
                return invoker.callFunction(this.javaBridge, v8Function, receiver, args);
            } finally {
                v8Function.release();
            }
        }
        // A value that is not a function is released before the error is thrown, so its handle is
        // not kept.
        if (item instanceof Releasable) {
            ((Releasable) item).release();
        }
        throw new AbstractMethodError(method.toString());
    }

    public static final class CallInvoker {
        public final Object callFunction(V8JavaBridge v8Java, V8Function func, V8Object receiver, Object[] args) {
            Intrinsics.checkNotNullParameter(v8Java, "v8Java");
            Intrinsics.checkNotNullParameter(func, "func");
            Intrinsics.checkNotNullParameter(receiver, "receiver");
            Object result;
            // Null args means the function is called with no parameter array.
            if (args == null) {
                result = func.call(receiver, null);
            } else {
                V8Array params = v8Java.toV8Array(args);
                try {
                    result = func.call(receiver, params);
                } finally {
                    params.release();
                }
            }
            // The Java value is taken from result before its handle is released.
            Object returnValue = v8Java.unwrap(result);
            if (result instanceof Releasable) {
                ((Releasable) result).release();
            }
            // After each completed call, the current engine's scheduler task is posted to its
            // handler; nothing is posted when there is no current engine or scheduler.
            PlutoJS plutoJS = PlutoJS.Companion.current();
            if (plutoJS != null) {
                PlutoJS.TaskScheduler scheduler = plutoJS.scheduler;
                if (scheduler != null) {
                    scheduler.handler.post(scheduler.task);
                }
            }
            return returnValue;
        }
    }

    @Override
    public void close() {
        // An impl that is not Releasable is left as it is.
        Object obj = this.impl;
        if (obj instanceof Releasable) {
            ((Releasable) obj).close();
        }
    }
}
