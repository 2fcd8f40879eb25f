package app.v8.bridge;

import java.lang.reflect.Constructor;
import java.util.Arrays;

@w3.e_2(c = "com.pridavo.lormerex.v8.V8Java$createObjectInstance$javaObject$1", f = "V8Java.kt", l = {}, m = "invokeSuspend")
public final class ObjectInstanceCoroutine extends w3.i_2 implements c4.p_2 {
    public final Constructor<?> constructor;
    public final Object[] args;

    public ObjectInstanceCoroutine(Constructor<?> constructor, Object[] args, u3.d_2<? super ObjectInstanceCoroutine> completion) {
        super(2, (u3.d_2) completion);
        this.constructor = constructor;
        this.args = args;
    }

    @Override
    public final u3.d_2<s3.h_2> create(Object value, u3.d_2<?> completion) {
        return (u3.d_2<s3.h_2>) (u3.d_2) new ObjectInstanceCoroutine(this.constructor, this.args, (u3.d_2) completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ObjectInstanceCoroutine) (Object) create(scope, (u3.d_2) completion)).invokeSuspend(s3.h_2.a);
    }

    @Override
    public final Object invokeSuspend(Object resultValue) {
        try {
            // The argument array is copied before the call. Constructor failures, including
            // InvocationTargetException, are rethrown unchecked.
            return this.constructor.newInstance(Arrays.copyOf(this.args, this.args.length));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
