/*
 * Static helpers that move values between the script engine and Java, with toArrayElement calling
 * itself for each array element. Class loading makes the objectHandle field of V8Value accessible
 * both lazily and once directly, and it fails if that field cannot be found.
 */
package app.v8.bridge;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import lantato.V8ProxyHandler;
import lantato.V8ProxyValue;
import org.lormerex.autojspro.v8.api.lang.BoxedValue;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8ResultUndefined;

public final class V8Helpers {
    public static final kotlin.Lazy handleField;

    static {
        handleField = kotlin.LazyKt.lazy(HandleFieldProvider.INSTANCE);
        try {
            org.lormerex.autojspro.v8.j2v8.V8Value.class.getDeclaredField("objectHandle").setAccessible(true);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static final V8Object getRequiredObject(V8Object object, String name) {
        V8Object result = object.getObject(name);
        if (result != null) {
            return result;
        }
        // A missing or null property raises V8ResultUndefined with the message "get <name> from
        // object", so callers never receive null here.
        throw new V8ResultUndefined("get " + name + " from object");
    }

    public static final boolean isScalar(Object value) {
        // Strings and the boxed Byte, Short, Integer, Long, Double, Float and Boolean count as
        // scalar. Character does not, and a null value throws from getClass.
        return value.getClass().isPrimitive() || value instanceof String || (value instanceof Byte) || (value instanceof Short) || (value instanceof Integer) || (value instanceof Long) || (value instanceof Double) || (value instanceof Float) || (value instanceof Boolean);
    }

    public static final V8Array createArray(V8 v8, Object... elements) {
        // Elements are pushed in argument order. The new array is handed to the caller and is not
        // released here.
        V8Array result = new V8Array(v8);
        for (Object element : elements) {
            result.push(element);
        }
        return result;
    }

    /**
     * Converts one script value to a Java type: Java objects are unwrapped, a BoxedValue gives its
     * value, numbers take the numeric type, a one-character string becomes a char, a script object
     * becomes a proxy of an interface, and a script array a typed Java array.
     */
    public static Object toArrayElement(V8JavaBridge v8Java, Class<?> type, Object value) {
        if (value instanceof org.lormerex.autojspro.v8.j2v8.V8Value) {
            value = v8Java.unwrap(value);
        }
        if (value instanceof BoxedValue) {
            value = ((BoxedValue) value).getValue();
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            // For example, 3.7 with type int gives 3 because intValue truncates, and 300 with type
            // byte gives 44 because byteValue keeps the low eight bits.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
            return value;
        }
        if (value instanceof String && ((String) value).length() == 1 && (type == char.class || type == Character.class)) {
            return ((String) value).charAt(0);
        }
        // A script value becomes a proxy only when the target is an interface that the value does
        // not already implement.
        if ((value instanceof V8Object || value instanceof V8ProxyValue) && type.isInterface() && !type.isInstance(value)) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new V8ProxyHandler(v8Java, value));
        }
        if (value instanceof Object[] && type.isArray() && !type.isInstance(value)) {
            Object[] elements = (Object[]) value;
            Object array = Array.newInstance(type.getComponentType(), elements.length);
            for (int i = 0; i < elements.length; i++) {
                // Each element is converted against the component type, so {1.0, 2.0} for int[]
                // gives a new int[2] holding 1 and 2. Array.set unboxes values into primitive
                // arrays.
                Array.set(array, i, toArrayElement(v8Java, type.getComponentType(), elements[i]));
            }
            return array;
        }
        return value;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
