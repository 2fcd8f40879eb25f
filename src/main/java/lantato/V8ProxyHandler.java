package lantato;

import java.io.Closeable;
import java.lang.reflect.Method;

import app.v8.bridge.V8JavaBridge;
import lang.MissingMethodError;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.Releasable;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import proxy.ProxyDelegate;
import support.Util;

public final class V8ProxyHandler extends ProxyDelegate implements Closeable {
    public static final CallInvoker invoker = new CallInvoker();
    public final V8JavaBridge javaBridge;
    public final Object impl;

    public V8ProxyHandler(V8JavaBridge v8Java, Object impl) {
        Util.checkParameterNotNull(v8Java, "v8Java");
        Util.checkParameterNotNull(impl, "impl");
        this.javaBridge = v8Java;
        this.impl = impl;
    }

    public final Object invokeProxy(V8Object receiver, Method method, Object[] args) {
        if (receiver instanceof V8Function) {
            return invoker.callFunction(this.javaBridge, (V8Function) receiver, receiver, args);
        }
        Object item = receiver.get(method.getName());
        if (item instanceof V8Function) {
            CallInvoker callInvoker = invoker;
            V8JavaBridge v8JavaBridge = this.javaBridge;
            V8Function v8Function = (V8Function) item;
            Object resultCall = callInvoker.callFunction(v8JavaBridge, v8Function, receiver, args);
            v8Function.release();
            return resultCall;
        }
        throw new MissingMethodError(method.toString());
    }

    public static final class CallInvoker {
        public final Object callFunction(V8JavaBridge v8Java, V8Function func, V8Object receiver, Object[] args) {
            Util.checkParameterNotNull(v8Java, "v8Java");
            Util.checkParameterNotNull(func, "func");
            Util.checkParameterNotNull(receiver, "receiver");
            Object result;
            if (args == null) {
                result = func.call(receiver, null);
            } else {
                V8Array params = v8Java.toV8Array(args);
                result = func.call(receiver, params);
                params.release();
            }
            Object returnValue = v8Java.unwrap(result);
            if (result instanceof Releasable) {
                ((Releasable) result).release();
            }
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
        Object obj = this.impl;
        if (obj instanceof Releasable) {
            ((Releasable) obj).close();
        } else {
            boolean z = obj instanceof ProxyInstance;
        }
    }
}
