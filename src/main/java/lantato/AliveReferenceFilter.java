package lantato;

import java.lang.ref.WeakReference;

import functional.UnaryFunction;
import lambda.AbstractLambda;
import support.Util;

public final class AliveReferenceFilter extends AbstractLambda implements UnaryFunction {
    public static final AliveReferenceFilter INSTANCE = new AliveReferenceFilter();

    public AliveReferenceFilter() {
        super(1);
    }

    // True when the referent has been cleared.
    @Override
    public final Object invoke(Object obj) {
        WeakReference it = (WeakReference) obj;
        Util.checkParameterNotNull(it, "it");
        return Boolean.valueOf(it.get() == null);
    }
}
