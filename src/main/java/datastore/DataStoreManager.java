package datastore;

import d3.d_2;
import functions.SuspendTransform;

public interface DataStoreManager<T> {
    /**
     * Readers observe values through this flow; changes go through updateData.
     */
    kotlinx.coroutines.flow.b_2<T> getData();
    Object updateData(SuspendTransform<? super T, ? super d_2<? super T>, ? extends Object> transform, d_2<? super T> continuousContinuation);
}
