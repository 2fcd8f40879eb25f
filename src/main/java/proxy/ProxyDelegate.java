/*
 * Lets proxies serve as map keys and appear in logs without reaching the subclass: equality is
 * identity and the hash is the identity hash.
 */
package proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * An invocation handler that answers Object's equals, hashCode and toString itself and hands every
 * other call to handleInvocation.
 */
public abstract class ProxyDelegate implements InvocationHandler {

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    // The text is the proxy's first interface name, then the identity hash in hex;
                    // for example, a Runnable proxy with identity hash 255 prints
                    // java.lang.Runnable@ff.
                    return proxy.getClass().getInterfaces()[0].getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            }
        }
        return handleInvocation(proxy, method, args);
    }

    protected abstract Object handleInvocation(Object proxy, Method method, Object[] args) throws Throwable;
}
