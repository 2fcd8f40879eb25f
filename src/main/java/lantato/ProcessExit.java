/*
 * V8Action bound to one PlutoJS engine; run builds its argument array on that engine's runtime and
 * needs the engine's process property to be initialised first.
 */
package lantato;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import task.V8Action;

public final class ProcessExit implements V8Action {
    public final PlutoJS plutoJS;

    public ProcessExit(PlutoJS plutoJS) {
        this.plutoJS = plutoJS;
    }

    // Calls process.exit(-9000), then marks the engine as exited and invalidates its runtime.
    @Override
    public final void run(V8 v8) {
        V8Array params = new V8Array(plutoJS.runtime);
        try {
            params.push(-9000);
            V8Object v8Object = plutoJS.process;
            if (v8Object != null) {
                v8Object.executeVoidFunction("exit", params);
            } else {
                // An uninitialised process property raises Kotlin's
                // UninitializedPropertyAccessException; the throw null after it is never reached.
                Intrinsics.throwUninitializedPropertyAccessException("process");
                throw null;
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(params, th);
            throw th;
        }
        CloseableKt.closeFinally(params, null);
        // Reached only when exit returns normally; if it throws, params is still closed, but
        // exited stays unchanged and the runtime stays valid.
        plutoJS.exited = true;
        plutoJS.runtime.setInvalid();
    }
}
