/*
 * Runs one dex-loading step as a coroutine body. invoke builds a fresh instance through create,
 * carrying over the same bridge and path, then runs invokeSuspend once with Unit. The body has the
 * bridge check the path and then gives the path to the bridge's dex class loader. It has no
 * suspension points, so it finishes within that single call.
 */
package app.v8.bridge;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "com.pridavo.lormerex.v8.V8JavaClasses$loadDex$1", f = "V8JavaClasses.kt", l = {}, m = "invokeSuspend")
public final class DexLoadCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final String dexPath;
    public final V8JavaClasses javaClasses;

    @Override
    public final Object invoke(Object scope, Object completion) {
        DexLoadCoroutine coroutine = (DexLoadCoroutine) (Object) create(scope, (kotlin.coroutines.Continuation) completion);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        // The body's return value is dropped, and invoke hands back Unit whatever invokeSuspend
        // returns.
        coroutine.invokeSuspend(unit);
        return unit;
    }

    public DexLoadCoroutine(V8JavaClasses javaClasses, String dexPath, kotlin.coroutines.Continuation<? super DexLoadCoroutine> completion) {
        super(2, (kotlin.coroutines.Continuation) completion);
        this.javaClasses = javaClasses;
        this.dexPath = dexPath;
    }

    @Override
    public final kotlin.coroutines.Continuation<kotlin.Unit> create(Object value, kotlin.coroutines.Continuation<?> completion) {
        return (kotlin.coroutines.Continuation<kotlin.Unit>) (kotlin.coroutines.Continuation) new DexLoadCoroutine(this.javaClasses, this.dexPath, (kotlin.coroutines.Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object resultValue) {
        this.javaClasses.checkFileExists(this.dexPath);
        this.javaClasses.getDexClassLoader().load(this.dexPath);
        return kotlin.Unit.INSTANCE;
    }
}
