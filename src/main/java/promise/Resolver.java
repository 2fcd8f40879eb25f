package promise;

/**
 * Receives the value that settles a pending result.
 */
public interface Resolver<T> {
    void resolve(T result);
}
