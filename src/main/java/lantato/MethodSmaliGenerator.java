package lantato;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MethodSmaliGenerator extends Lambda implements Function1 {
    public static final MethodSmaliGenerator INSTANCE = new MethodSmaliGenerator();

    public MethodSmaliGenerator() {
        super(1);
    }

    // Builds a smali method that forwards the call to the delegate.
    @Override
    public final Object invoke(Object obj) {
        Method it = (Method) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        ProxyClassGenerator generator = ProxyClassGenerator.INSTANCE;
        Class<?> superClass = it.getDeclaringClass();
        Class<?>[] parameterTypes = it.getParameterTypes();
        Intrinsics.checkNotNullExpressionValue(parameterTypes, "method.parameterTypes");
        String parameterDescriptors = ProxyClassGenerator.parameterDescriptors(parameterTypes);
        Class<?> returnType = it.getReturnType();
        Intrinsics.checkNotNullExpressionValue(returnType, "method.returnType");
        String returnDescriptor = ProxyClassGenerator.typeDescriptor(returnType);
        Intrinsics.checkNotNullExpressionValue(superClass, "superClass");
        String superClassName = ProxyClassGenerator.internalName(superClass);
        String name = it.getName();
        Class<?>[] parameterTypes2 = it.getParameterTypes();
        Intrinsics.checkNotNullExpressionValue(parameterTypes2, "method.parameterTypes");
        int registerCount = ProxyClassGenerator.registerCount(parameterTypes2);
        StringBuilder builder = new StringBuilder("\n.method public final ");
        String name2 = it.getName();
        Intrinsics.checkNotNullExpressionValue(name2, "method.name");
        builder.append(generator.mangleName(name2));
        builder.append('(');
        builder.append(parameterDescriptors);
        builder.append(')');
        builder.append(returnDescriptor);
        builder.append("\n    .registers ");
        builder.append(registerCount + 2);
        builder.append("\n    ");
        Intrinsics.checkNotNullExpressionValue(name, "methodName");
        builder.append(generator.generateDelegateCall(name, registerCount, superClassName, parameterDescriptors, returnDescriptor, "v0"));
        builder.append("\n.end method\n            ");
        return StringsKt.trimIndent(builder.toString());
    }
}
