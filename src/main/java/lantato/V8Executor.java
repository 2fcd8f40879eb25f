package lantato;

import java.util.concurrent.Executor;

import org.lormerex.autojspro.v8.j2v8.V8;

public final class V8Executor implements Executor {
    public final V8Runtime runtime;

    public V8Executor(V8Runtime runtime) {
        this.runtime = runtime;
    }

    @Override
    public final void execute(Runnable runnable) {
        V8Runtime v8 = this.runtime;
        v8.post(runnable);
    }
}
