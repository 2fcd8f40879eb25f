package lantato;

import functional.UnaryFunction;
import lambda.AbstractLambda;

public final class RegisterName extends AbstractLambda implements UnaryFunction {
    public static final RegisterName INSTANCE = new RegisterName();

    public RegisterName() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        return "p" + ((Number) obj).intValue();
    }
}
