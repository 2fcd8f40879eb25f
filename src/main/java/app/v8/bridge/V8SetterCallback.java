/*
 * Handles two script callbacks that return nothing, chosen by the kind fixed at construction. Kind
 * 0 binds a script object to a pending Java object. Any other kind sets one element of a script
 * array through the bridge.
 */
package app.v8.bridge;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class V8SetterCallback implements org.lormerex.autojspro.v8.j2v8.b_2 {
    public final int kind;
    public final V8JavaBridge owner;

    public V8SetterCallback(V8JavaBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void a(V8Array args) {
        switch (this.kind) {
            case 0: {
                V8JavaBridge v8Java = this.owner;
                V8Object jsObject = args.getObject(0);
                V8ObjectRegistry references = v8Java.getObjects();
                int id = args.getInteger(1);
                // The pending entry is removed once it has been read, so an id hands its Java
                // object over to one binding only.
                Object javaObject = references.getObjectsById().get(id);
                references.getObjectsById().remove(id);
                references.bindJavaObject(jsObject, javaObject);
                return;
            }
            default: {
                V8JavaBridge v8Java = this.owner;
                V8Object array = args.getObject(0);
                // The array handle is released after the write on success and on failure. A
                // release error on the failure path is swallowed.
                try {
                    int index = args.getInteger(1);
                    v8Java.setArrayElement(array, index, args.get(2));
                } catch (Throwable th) {
                    if (array != null) {
                        try {
                            array.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    throw th;
                }
                array.release();
                return;
            }
        }
    }
}
