/*
 * Function1 singleton over WeakReference arguments; the result is boxed as a Boolean, and any
 * argument that is not a WeakReference fails the cast with ClassCastException.
 */
package lantato;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AliveReferenceFilter extends Lambda implements Function1 {
    public static final AliveReferenceFilter INSTANCE = new AliveReferenceFilter();

    public AliveReferenceFilter() {
        super(1);
    }

    // True when the referent has been cleared.
    @Override
    public final Object invoke(Object obj) {
        WeakReference it = (WeakReference) obj;
        return Boolean.valueOf(it.get() == null);
    }
}
