package datastore;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface DataStoreOps<T> {
    /**
     * Each operation reports its result through the trailing Continuation argument.
     */
    Object write(T value, Continuation<? super T> continuation);
    Object reset(Continuation<? super Unit> continuation);
    Object isCurrent(T value,Continuation<? super Boolean> continuation);
}
