/*
 * Finishes one Method call given its result. It releases the converted arguments through the
 * bridge, closes the argument array and the receiver object, and maps a void method's result to
 * undefined.
 */
package app.v8.bridge;

import com.pridavo.lormerex.v8.V8JavaMethods;

import java.lang.reflect.Method;

import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class MethodResultCleanup extends kotlin.jvm.internal.Lambda<Object> implements kotlin.jvm.functions.Function1<Object, Object> {
    public final Object[] args;
    public final V8Array array;
    public final V8Object jsObject;
    public final Method method;
    public final V8JavaMethods javaMethods;

    public MethodResultCleanup(V8JavaMethods javaMethods, Object[] args, V8Array array, V8Object jsObject, Method method) {
        super(1);
        this.javaMethods = javaMethods;
        this.args = args;
        this.array = array;
        this.jsObject = jsObject;
        this.method = method;
    }

    @Override
    public final Object invoke(Object result) {
        V8JavaBridge v8Java = this.javaMethods.getV8Java();
        v8Java.releaseArguments(this.args, false);
        this.array.close();
        this.jsObject.close();
        // For example, a method returning void gives undefined even when the result is null, while
        // a method returning int passes its result through unchanged.
        return this.method.getReturnType() == void.class ? V8.getUndefined() : result;
    }
}
