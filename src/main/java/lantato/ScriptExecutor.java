/*
 * Callback bound to one PlutoJS engine and one script file. Its V8Array argument is ignored, and
 * it returns either the value the require function produced or Unit after a failure.
 */
package lantato;

import android.util.Log;

import java.io.File;

import kotlin.Unit;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class ScriptExecutor implements org.lormerex.autojspro.v8.j2v8.a_2 {
    public final PlutoJS plutoJS;
    public final File file;

    public ScriptExecutor(PlutoJS plutoJS, File file) {
        this.plutoJS = plutoJS;
        this.file = file;
    }

    // Runs the file through the script's require function; a failure is stored on the engine and interrupts the thread.
    @Override
    public final Object a(V8Array v8Array) {
        // params belongs to the engine's runtime and is closed on both the success and the failure
        // paths before the outer handler runs.
        V8Array params = new V8Array(plutoJS.runtime);
        try {
            Object result;
            try {
                params.push(file.getAbsolutePath());
                V8Function v8Function = plutoJS.requireFunction;
                if (v8Function == null) {
                    // An uninitialised requireFunction throws here, so it also ends in the outer
                    // handler.
                    Intrinsics.throwUninitializedPropertyAccessException("requireFunction");
                    throw null;
                }
                result = v8Function.call(null, params);
            } catch (Throwable e) {
                CloseableKt.closeFinally(params, e);
                throw e;
            }
            CloseableKt.closeFinally(params, null);
            return result;
        } catch (Throwable th) {
            Log.e("PlutoJS", "exec: " + file, th);
            plutoJS.initError = th;
            Thread.currentThread().interrupt();
            return Unit.INSTANCE;
        }
    }
}
