package events;

/** A callback that a script registers on a Java event source. */
public interface EventCallback {
}
