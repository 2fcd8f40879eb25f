package app.v8.bridge;

import java.lang.reflect.AccessibleObject;

public final class HandleFieldProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final HandleFieldProvider INSTANCE = new HandleFieldProvider();

    public HandleFieldProvider() {
        super(0);
    }

    /**
     * Returns the handle field of V8Value after making it accessible. A lookup failure is rethrown unchecked
     * to whoever invokes this.
     */
    @Override
    public final Object invoke() {
        try {
            AccessibleObject declaredField = org.lormerex.autojspro.v8.j2v8.V8Value.class.getDeclaredField("objectHandle");
            declaredField.setAccessible(true);
            return declaredField;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
