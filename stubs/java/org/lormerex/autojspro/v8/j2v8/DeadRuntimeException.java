// Stand-in for the engine's dead-runtime error: a released runtime was used.
package org.lormerex.autojspro.v8.j2v8;

public class DeadRuntimeException extends RuntimeException {
    public DeadRuntimeException(String message) {
        super(message);
    }
}
