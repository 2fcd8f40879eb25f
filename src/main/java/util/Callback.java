package util;

/**
 * Called back with one value, which may be null.
 */
public interface Callback<T> {
    void call(T value);
}
