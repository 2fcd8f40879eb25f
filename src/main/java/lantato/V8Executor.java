/*
 * Executor adapter that forwards each Runnable unchanged to V8Runtime.post, so Executor-based code
 * schedules its work through that runtime.
 */
package lantato;

import java.util.concurrent.Executor;

public final class V8Executor implements Executor {
    public final V8Runtime runtime;

    public V8Executor(V8Runtime runtime) {
        this.runtime = runtime;
    }

    @Override
    public final void execute(Runnable runnable) {
        this.runtime.post(runnable);
    }
}
