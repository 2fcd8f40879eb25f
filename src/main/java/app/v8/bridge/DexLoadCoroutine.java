package app.v8.bridge;

@w3.e_2(c = "com.pridavo.lormerex.v8.V8JavaClasses$loadDex$1", f = "V8JavaClasses.kt", l = {}, m = "invokeSuspend")
public final class DexLoadCoroutine extends w3.i_2 implements c4.p_2 {
    public final String dexPath;
    public final V8JavaClasses javaClasses;

    @Override
    public final Object invoke(Object scope, Object completion) {
        DexLoadCoroutine coroutine = (DexLoadCoroutine) (Object) create(scope, (u3.d_2) completion);
        s3.h_2 unit = s3.h_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    public DexLoadCoroutine(V8JavaClasses javaClasses, String dexPath, u3.d_2<? super DexLoadCoroutine> completion) {
        super(2, (u3.d_2) completion);
        this.javaClasses = javaClasses;
        this.dexPath = dexPath;
    }

    @Override
    public final u3.d_2<s3.h_2> create(Object value, u3.d_2<?> completion) {
        return (u3.d_2<s3.h_2>) (u3.d_2) new DexLoadCoroutine(this.javaClasses, this.dexPath, (u3.d_2) completion);
    }

    @Override
    public final Object invokeSuspend(Object resultValue) {
        // The path is checked before the loader is touched, so a bad path fails without changing
        // the loader.
        V8JavaClasses.checkFileExists(this.javaClasses, this.dexPath);
        this.javaClasses.dexClassLoader.a(this.dexPath);
        return s3.h_2.a;
    }
}
