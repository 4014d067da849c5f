/*
 * Exposes the stored value as a Flow and changes it through a transform whose result arrives via
 * the trailing Continuation.
 */
package datastore;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;

public interface DataStoreManager<T> {
    Flow<T> getData();
    Object updateData(Function2<? super T, ? super Continuation<? super T>, ? extends Object> transform, Continuation<? super T> continuation);
}
