/*
 * Mutable box whose volatile field makes each write visible to other threads.
 */
package lantato;

public final class VolatileHolder<T> {
    public volatile T value;

    public VolatileHolder(T t) {
        this.value = t;
    }
}
