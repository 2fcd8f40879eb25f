/*
 * Function1 that turns one superclass constructor into smali text for the proxy class named
 * className. The emitted constructor takes the superclass parameters plus a trailing V8Object and
 * runs the matching super constructor. It then builds the delegate from that V8Object and the new
 * instance, and stores it in the delegates field.
 */
package lantato;

import java.lang.reflect.Constructor;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import kotlin.text.StringsKt;

public final class ConstructorSmaliGenerator extends Lambda implements Function1 {
    public final String className;
    public final Class<?> superType;

    public ConstructorSmaliGenerator(String className, Class<?> superType) {
        super(1);
        this.className = className;
        this.superType = superType;
    }

    // Builds a smali constructor that calls the super constructor and stores a delegate wrapping the extra V8Object argument.
    @Override
    public final Object invoke(Object obj) {
        Constructor<?> constructor = (Constructor) obj;
        // Counted in registers: a long or double parameter takes two.
        int parameterCount = ProxyClassGenerator.registerCount(constructor.getParameterTypes()) - 1;
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        String parameterDescriptors = ProxyClassGenerator.parameterDescriptors(parameterTypes);
        String superClassName = ProxyClassGenerator.internalName(superType);
        StringBuilder sb = new StringBuilder();
        StringBuilder invokeBuilder;
        // A non-range invoke-direct names at most five registers, so p0 plus four parameter
        // registers is the limit; for example, parameterCount 5 yields "invoke-direct/range {p0 ..
        // p5}".
        if (parameterCount > 4) {
            invokeBuilder = new StringBuilder();
            invokeBuilder.append("invoke-direct/range {p0 .. p");
            invokeBuilder.append(parameterCount);
        } else {
            invokeBuilder = new StringBuilder("invoke-direct {");
            // One slot more than parameterCount, so that p0, the new instance, is included; for
            // example, 2 gives "{p0, p1, p2".
            Integer[] registers = new Integer[parameterCount + 1];
            for (int i = 0; i < registers.length; i++) {
                registers[i] = Integer.valueOf(i);
            }
            invokeBuilder.append(ArraysKt.joinToString(registers, ", ", "", "", -1, "...", RegisterName.INSTANCE));
        }
        invokeBuilder.append('}');
        sb.append(invokeBuilder.toString());
        sb.append(", L" + superClassName + ";-><init>(" + parameterDescriptors + ")V");
        String v8ObjectName = ProxyClassGenerator.internalName(V8Object.class);
        // Parameter registers p0 through p(parameterCount+1) take parameterCount + 2 slots, which
        // leaves v0 as the only local, used to hold the new delegate.
        int registerCount = parameterCount + 3;
        String delegateClassName = ProxyClassGenerator.delegateClassName;
        // trimIndent drops the blank first and last lines and removes the indent the lines share.
        return StringsKt.trimIndent("\n.method public constructor <init>(" + parameterDescriptors + "L" + v8ObjectName + ";)V\n    .registers " + registerCount + "\n    " + sb + "\n    \n    new-instance v0, L" + delegateClassName + ";\n    invoke-direct {v0, p" + (parameterCount + 1) + ", p0}, L" + delegateClassName + ";-><init>(L" + v8ObjectName + ";Ljava/lang/Object;)V\n    iput-object v0, p0, L" + className + ";->delegates:L" + delegateClassName + ";\n    return-void\n.end method\n            ");
    }
}
