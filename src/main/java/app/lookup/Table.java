/*
 * A keyed lookup that is also a ValueSource and a Kotlin Function1, with openable readers.
 */
package app.lookup;

import kotlin.jvm.functions.Function1;

public interface Table<T,V> extends ValueSource<V>,Function1<T,V> {

	V get(T key);

	Reader<T,V> openReader();

	interface Reader<T,V> extends Openable,Function1<T,V> {
	}
}
