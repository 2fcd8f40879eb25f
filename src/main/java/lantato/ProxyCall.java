/*
 * Function1 created for one proxied call by V8ProxyHandler.handleInvocation when the impl is a
 * V8ProxyValue. It captures the handler, method and arguments and, given a V8Object receiver,
 * forwards them to handler.invokeProxy.
 */
package lantato;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class ProxyCall extends Lambda implements Function1 {
    public final V8ProxyHandler handler;
    public final Method method;
    public final Object[] args;

    public ProxyCall(V8ProxyHandler v8ProxyHandler, Method method, Object[] args) {
        super(1);
        this.handler = v8ProxyHandler;
        this.method = method;
        this.args = args;
    }

    @Override
    public final Object invoke(Object obj) {
        V8Object receiver = (V8Object) obj;
        // A null receiver skips the call and yields null.
        if (receiver != null) {
            return this.handler.invokeProxy(receiver, method, args);
        }
        return null;
    }
}
