package datastore;

import d3.d_2;
import functions.SuspendTransform;

public interface DataUpdater<T> {
    /**
     * The transform receives the current value; the result comes back through the continuation.
     */
    Object update(SuspendTransform<? super T, ? super d_2<? super T>, ? extends Object> transform, d_2<? super T> continuousContinuation);
}
