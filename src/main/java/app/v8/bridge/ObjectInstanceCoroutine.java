/*
 * Creates one Java object from a constructor and an argument array, inside a coroutine body with
 * no suspension points. invoke builds a fresh instance through create, which carries over the same
 * constructor and arguments, and returns the new object from invokeSuspend.
 */
package app.v8.bridge;

import java.lang.reflect.Constructor;
import java.util.Arrays;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "com.pridavo.lormerex.v8.V8Java$createObjectInstance$javaObject$1", f = "V8Java.kt", l = {}, m = "invokeSuspend")
public final class ObjectInstanceCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final Constructor<?> constructor;
    public final Object[] args;

    public ObjectInstanceCoroutine(Constructor<?> constructor, Object[] args, kotlin.coroutines.Continuation<? super ObjectInstanceCoroutine> completion) {
        super(2, (kotlin.coroutines.Continuation) completion);
        this.constructor = constructor;
        this.args = args;
    }

    @Override
    public final kotlin.coroutines.Continuation<kotlin.Unit> create(Object value, kotlin.coroutines.Continuation<?> completion) {
        return (kotlin.coroutines.Continuation<kotlin.Unit>) (kotlin.coroutines.Continuation) new ObjectInstanceCoroutine(this.constructor, this.args, (kotlin.coroutines.Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ObjectInstanceCoroutine) (Object) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object resultValue) {
        try {
            // Arrays.copyOf passes a new array of the same length to the varargs call, so the
            // stored array itself is not handed to newInstance. Its elements are the same
            // references.
            return this.constructor.newInstance(Arrays.copyOf(this.args, this.args.length));
        } catch (Throwable th) {
            // newInstance delivers errors from the constructor wrapped in
            // InvocationTargetException, and they are rethrown as they are.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
