/*
 * Declares one update that takes a transform from T to T and reports the updated value through the
 * trailing Continuation.
 */
package datastore;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface DataUpdater<T> {
    Object update(Function2<? super T, ? super Continuation<? super T>, ? extends Object> transform, Continuation<? super T> continuation);
}
