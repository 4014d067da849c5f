package app.lookup;

import app.function.KeyValue;

/**
 * A keyed lookup that is also a value source.
 */
public interface Table<T,V> extends ValueSource<V>,KeyValue<T,V> {

	V get(T key);

	Reader<T,V> openReader();

	/**
	 * A reader is openable and exposes the same key and value types.
	 */
	interface Reader<T,V> extends Openable,KeyValue<T,V> {
	}
}
