package app.v8.bridge;

import java.lang.reflect.AccessibleObject;

public final class HandleFieldProvider extends d4.j_2 implements c4.a_2 {
    public static final HandleFieldProvider INSTANCE = new HandleFieldProvider();

    public HandleFieldProvider() {
        super(0);
    }

    /**
     * Returns field e of q5.a_2 after making it accessible. A lookup failure is rethrown unchecked
     * to whoever invokes this.
     */
    @Override
    public final Object invoke() {
        try {
            AccessibleObject declaredField = q5.a_2.class.getDeclaredField("e");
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
