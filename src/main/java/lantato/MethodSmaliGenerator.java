/*
 * Function1 singleton that renders one reflected Method as a public final smali method, using the
 * name after mangleName and the method's own descriptors. The body comes entirely from
 * generateDelegateCall, which receives the name, the register count, the declaring class and the
 * descriptors, and is told to use v0.
 */
package lantato;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class MethodSmaliGenerator extends Lambda implements Function1 {
    public static final MethodSmaliGenerator INSTANCE = new MethodSmaliGenerator();

    public MethodSmaliGenerator() {
        super(1);
    }

    // Builds a smali method that forwards the call to the delegate.
    @Override
    public final Object invoke(Object obj) {
        Method method = (Method) obj;
        ProxyClassGenerator generator = ProxyClassGenerator.INSTANCE;
        // The declaring class of the method is what generateDelegateCall receives as
        // superClassName.
        Class<?> superClass = method.getDeclaringClass();
        Class<?>[] parameterTypes = method.getParameterTypes();
        String parameterDescriptors = ProxyClassGenerator.parameterDescriptors(parameterTypes);
        Class<?> returnType = method.getReturnType();
        String returnDescriptor = ProxyClassGenerator.typeDescriptor(returnType);
        String superClassName = ProxyClassGenerator.internalName(superClass);
        String name = method.getName();
        int registerCount = ProxyClassGenerator.registerCount(parameterTypes);
        StringBuilder builder = new StringBuilder("\n.method public final ");
        builder.append(generator.mangleName(name));
        builder.append('(');
        builder.append(parameterDescriptors);
        builder.append(')');
        builder.append(returnDescriptor);
        builder.append("\n    .registers ");
        // Two registers beyond the helper's count are reserved, and v0 is the register named for
        // the delegate call.
        builder.append(registerCount + 2);
        builder.append("\n    ");
        builder.append(generator.generateDelegateCall(name, registerCount, superClassName, parameterDescriptors, returnDescriptor, "v0"));
        // trimIndent removes the blank first line and this space-only last line.
        builder.append("\n.end method\n            ");
        return StringsKt.trimIndent(builder.toString());
    }
}
