package app.lookup;

/**
 * A source of values of type V; it declares no members.
 */
public interface ValueSource<V> {
}
