/*
 * Reads and writes Java fields for script objects by integer id. fieldIds maps each id to a Field,
 * and the bridge's object registry supplies the Java instance bound to a script object. Both
 * accessors reject an unknown id with IllegalArgumentException and pass every throwable on
 * unchanged.
 */
package app.v8.bridge;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class V8FieldAccessor {
    public static final Method fieldsUnchecked;
    public final SparseArray<Field> fieldIds;
    public final AtomicInteger idCounter;
    public final V8JavaBridge v8Java;

    static {
        Method method;
        try {
            // The reflective lookup of getDeclaredFieldsUnchecked(boolean) on Class may fail. Any
            // throwable leaves fieldsUnchecked null instead of stopping class loading.
            method = Class.class.getDeclaredMethod("getDeclaredFieldsUnchecked", Boolean.TYPE);
            method.setAccessible(true);
        } catch (Throwable e) {
            method = null;
        }
        fieldsUnchecked = method;
    }

    public V8FieldAccessor(V8JavaBridge v8Java) {
        this.v8Java = v8Java;
        this.fieldIds = new SparseArray<>();
        this.idCounter = new AtomicInteger();
    }

    public final Object getFieldValue(V8Object jsObject, int fieldId) {
        try {
            Field field = this.fieldIds.get(fieldId);
            if (field == null) {
                throw new IllegalArgumentException("field not found: id = " + fieldId);
            }
            Object javaObject = this.v8Java.getObjects().getJavaObject(jsObject);
            // When no Java object is bound, an instance field is not read and undefined is
            // returned. A static field is still read, with a null receiver, which reflection
            // accepts.
            if (javaObject == null && !Modifier.isStatic(field.getModifiers())) {
                return this.v8Java.wrapResult(V8.getUndefined());
            }
            return this.v8Java.wrapResult(field.get(javaObject));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void setFieldValue(V8Object jsObject, int fieldId, Object value) {
        try {
            Field field = this.fieldIds.get(fieldId);
            if (field == null) {
                throw new IllegalArgumentException("field not found: id = " + fieldId);
            }
            // The script value is unwrapped into its Java form before it is stored.
            field.set(this.v8Java.getObjects().getJavaObject(jsObject), this.v8Java.unwrap(value));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
