/*
 * Implements V8.f_2 by holding a PlutoJS callback, its owning engine and a V8Runtime bridge, each
 * final and set once in the constructor.
 */
package lantato;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8;

public final class ContextHolder implements V8.f_2 {
    public final PlutoJS.Callback callback;
    public final PlutoJS owner;
    public final V8Runtime bridge;

    public ContextHolder(PlutoJS.Callback callback, PlutoJS owner, V8Runtime bridge) {
        this.callback = callback;
        this.owner = owner;
        this.bridge = bridge;
    }
}
