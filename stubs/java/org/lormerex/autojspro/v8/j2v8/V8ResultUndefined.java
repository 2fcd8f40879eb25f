// Stand-in for J2V8's V8ResultUndefined: a JS result is missing or of the wrong type.
package org.lormerex.autojspro.v8.j2v8;

public class V8ResultUndefined extends RuntimeException {
    public V8ResultUndefined(String message) {
        super(message);
    }
}
