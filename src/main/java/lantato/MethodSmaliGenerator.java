package lantato;

import java.lang.reflect.Method;

import functional.UnaryFunction;
import lambda.AbstractLambda;
import support.Util;
import text.StringUtils;

public final class MethodSmaliGenerator extends AbstractLambda implements UnaryFunction {
    public static final MethodSmaliGenerator INSTANCE = new MethodSmaliGenerator();

    public MethodSmaliGenerator() {
        super(1);
    }

    // Builds a smali method that forwards the call to the delegate.
    @Override
    public final Object invoke(Object obj) {
        Method it = (Method) obj;
        Util.checkParameterNotNull(it, "it");
        ProxyClassGenerator generator = ProxyClassGenerator.INSTANCE;
        Class<?> superClass = it.getDeclaringClass();
        Class<?>[] parameterTypes = it.getParameterTypes();
        Util.checkExpressionNotNull(parameterTypes, "method.parameterTypes");
        String parameterDescriptors = Util.parameterDescriptors(parameterTypes);
        Class<?> returnType = it.getReturnType();
        Util.checkExpressionNotNull(returnType, "method.returnType");
        String returnDescriptor = Util.typeDescriptor(returnType);
        Util.checkExpressionNotNull(superClass, "superClass");
        String superClassName = Util.internalName(superClass);
        String name = it.getName();
        Class<?>[] parameterTypes2 = it.getParameterTypes();
        Util.checkExpressionNotNull(parameterTypes2, "method.parameterTypes");
        int registerCount = Util.registerCount(parameterTypes2);
        StringBuilder builder = androidx.activity.d_2.d("\n.method public final ");
        String name2 = it.getName();
        Util.checkExpressionNotNull(name2, "method.name");
        builder.append(generator.mangleName(name2));
        builder.append('(');
        builder.append(parameterDescriptors);
        builder.append(')');
        builder.append(returnDescriptor);
        builder.append("\n    .registers ");
        builder.append(registerCount + 2);
        builder.append("\n    ");
        Util.checkExpressionNotNull(name, "methodName");
        builder.append(generator.generateDelegateCall(name, registerCount, superClassName, parameterDescriptors, returnDescriptor, "v0"));
        builder.append("\n.end method\n            ");
        return StringUtils.trimIndent(builder.toString());
    }
}
