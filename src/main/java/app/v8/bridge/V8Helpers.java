package app.v8.bridge;

import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8ResultUndefined;

/**
 * Shared helpers for the V8 bridge. The static setup runs once, and if it throws, class
 * initialization fails, so every later use of V8Helpers fails too.
 */
public final class V8Helpers {
    public static final s3.g_2 handleField;

    static {
        handleField = (s3.g_2) k.b_2.I(HandleFieldProvider.INSTANCE);
        try {
            // This reflective lookup runs at class load, and any failure is rethrown unchecked
            // instead of being swallowed.
            org.lormerex.autojspro.v8.j2v8.j_2.class.getDeclaredField("objectHandle").setAccessible(true);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static final V8Object getRequiredObject(V8Object object, String name) {
        V8Object result = object.getObject(name);
        if (result != null) {
            return result;
        }
        // A missing member throws instead of returning null, so callers can use the result without
        // a null check.
        throw new V8ResultUndefined("get " + name + " from object");
    }

    public static final boolean isScalar(Object value) {
        // A null value throws NullPointerException. String, boxed numbers and Boolean count as
        // scalar, but Character does not.
        return value.getClass().isPrimitive() || value instanceof String || (value instanceof Byte) || (value instanceof Short) || (value instanceof Integer) || (value instanceof Long) || (value instanceof Double) || (value instanceof Float) || (value instanceof Boolean);
    }

    public static final V8Array createArray(V8 v8, Object... elements) {
        // Elements are pushed in argument order, and the caller owns the returned array.
        V8Array result = new V8Array(v8);
        for (Object element : elements) {
            result.push(element);
        }
        return result;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
