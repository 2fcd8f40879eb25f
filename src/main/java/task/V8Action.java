/*
 * A callback that receives a V8 runtime to act on.
 */
package task;

import org.lormerex.autojspro.v8.j2v8.V8;

public interface V8Action {
    void run(V8 v8);
}
