package lantato;

import functional.UnaryFunction;
import lambda.AbstractLambda;
import support.Util;

public final class ImplementsDescriptor extends AbstractLambda implements UnaryFunction {
    public static final ImplementsDescriptor INSTANCE = new ImplementsDescriptor();

    public ImplementsDescriptor() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        Class<?> it = (Class) obj;
        Util.checkParameterNotNull(it, "it");
        return ".implements L" + Util.internalName(it) + ";";
    }
}
