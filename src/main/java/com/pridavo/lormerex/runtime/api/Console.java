/*
 * Script-facing console with four levels, each taking a value and extra options.
 */
package com.pridavo.lormerex.runtime.api;

public interface Console {
    void log(Object data, Object... options);

    void info(Object data, Object... options);

    void warn(Object data, Object... options);

    void error(Object data, Object... options);
}
