/*
 * Function1 singleton that maps a Class to a smali implements directive, wrapping
 * ProxyClassGenerator.internalName of that class as L...; after ".implements".
 */
package lantato;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ImplementsDescriptor extends Lambda implements Function1 {
    public static final ImplementsDescriptor INSTANCE = new ImplementsDescriptor();

    public ImplementsDescriptor() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        Class<?> type = (Class) obj;
        return ".implements L" + ProxyClassGenerator.internalName(type) + ";";
    }
}
