/*
 * Routes one script callback to one of three Java operations, chosen by the kind fixed at
 * construction. Kind 0 defines a class through the bridge's class context, kind 1 reads a
 * registered field, and any other kind calls a registered method. The owner is cast to the type
 * that its kind needs, so the constructor arguments must be paired to match. Each branch reads its
 * inputs by position from the argument array.
 */
package app.v8.bridge;

import com.pridavo.lormerex.v8.V8JavaMethods;

import java.util.ArrayList;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class DispatchingCallback implements org.lormerex.autojspro.v8.j2v8.a_2 {
    public final int kind;
    public final Object owner;

    public DispatchingCallback(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object a(V8Array args) {
        try {
            switch (this.kind) {
                case 0: {
                    // Kind 0 reads its arguments as 0 the class name, 1 the superclass name, 2 the
                    // interface array, 3 the method array and 4 the output file.
                    V8JavaBridge v8Java = (V8JavaBridge) this.owner;
                    V8Array interfaces = args.getArray(2);
                    org.lormerex.autojspro.v8.j2v8.V8Value definedClass;
                    // The interfaces array is fetched outside this try, so the outer handler still
                    // releases it when getArray(3) fails.
                    try {
                        V8Array methods = args.getArray(3);
                        try {
                            V8JavaClasses javaClasses = v8Java.getContext();
                            String className = args.getString(0);
                            String superClassName = args.getString(1);
                            String outFile = args.getString(4);
                            Object[] interfaceValues = v8Java.toJavaArray(interfaces);
                            ArrayList<String> interfaceNames = new ArrayList<>(interfaceValues.length);
                            // String.valueOf turns each element into text, so a null element
                            // becomes the string "null". For example, interfaces
                            // ["java.lang.Runnable"] and methods ["run"] give the lists
                            // [java.lang.Runnable] and [run].
                            for (Object value : interfaceValues) {
                                interfaceNames.add(String.valueOf(value));
                            }
                            Object[] methodValues = v8Java.toJavaArray(methods);
                            ArrayList<String> methodNames = new ArrayList<>(methodValues.length);
                            for (Object value : methodValues) {
                                methodNames.add(String.valueOf(value));
                            }
                            definedClass = v8Java.wrapResult(javaClasses.defineClass(className, superClassName, outFile, interfaceNames, methodNames));
                        } catch (Throwable th) {
                            // On failure each handle is released in turn, inner array first. An
                            // error from release is swallowed, so the original throwable is the
                            // one rethrown.
                            if (methods != null) {
                                try {
                                    methods.release();
                                } catch (Throwable ignored) {
                                }
                            }
                            throw th;
                        }
                        methods.release();
                    } catch (Throwable th) {
                        if (interfaces != null) {
                            try {
                                interfaces.release();
                            } catch (Throwable ignored) {
                            }
                        }
                        throw th;
                    }
                    interfaces.release();
                    return definedClass;
                }
                case 1: {
                    V8FieldAccessor fieldAccessor = (V8FieldAccessor) this.owner;
                    // Kind 1 reads its arguments as 0 the script object and 1 the field id. The
                    // object is released after the read whether or not the read succeeds.
                    int id = args.getInteger(1);
                    V8Object jsObject = args.getObject(0);
                    Object fieldValue;
                    try {
                        fieldValue = fieldAccessor.getFieldValue(jsObject, id);
                    } catch (Throwable th) {
                        if (jsObject != null) {
                            try {
                                jsObject.release();
                            } catch (Throwable ignored) {
                            }
                        }
                        throw th;
                    }
                    jsObject.release();
                    return fieldValue;
                }
                default: {
                    V8JavaMethods javaMethods = (V8JavaMethods) this.owner;
                    try {
                        V8Object jsObject = args.getObject(0);
                        int id = args.getInteger(1);
                        // The default branch reads its arguments as 0 the script object, 1 the
                        // method id, 2 a value that parseThreadMode turns into int flags, and 3
                        // the method's argument array.
                        int typeFlags = app.internal.coroutines.InternalUtils.parseThreadMode(args.get(2));
                        V8Array methodArgs = args.getArray(3);
                        return javaMethods.callMethodById(jsObject, id, typeFlags, methodArgs);
                    } catch (Throwable th) {
                        th.printStackTrace();
                        throw th;
                    }
                }
            }
        } catch (Throwable th) {
            // sneakyThrow rethrows checked throwables unchanged, since this callback method
            // declares none.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
