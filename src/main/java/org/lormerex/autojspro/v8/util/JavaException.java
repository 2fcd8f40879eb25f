/*
 * Turns a throwable into readable text through one static method; the singleton instance holds no
 * state.
 */
package org.lormerex.autojspro.v8.util;

import android.util.Log;

import androidx.annotation.Keep;

/**
 * A helper class for Java error handling.
 */
@Keep
public final class JavaException {

    public static final JavaException INSTANCE = new JavaException();

    private JavaException() {
    }

    public static final String getMessage(Throwable exception) {
        // Delegates to Android's Log utility, which formats the full stack trace including its
        // cause chain.
        return Log.getStackTraceString(exception);
    }
}
