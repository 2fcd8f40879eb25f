/*
 * Function1 singleton that names a smali parameter register from an index Number, for example 3
 * becomes "p3"; ConstructorSmaliGenerator uses it in joinToString.
 */
package lantato;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class RegisterName extends Lambda implements Function1 {
    public static final RegisterName INSTANCE = new RegisterName();

    public RegisterName() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        return "p" + ((Number) obj).intValue();
    }
}
