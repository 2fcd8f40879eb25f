package callback;

/**
 * Receives one value.
 */
public interface ValueReceiver<T> {
    void call(T value);
}
