package datastore;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface DataStoreOps<T> {
    /**
     * Each operation reports its result through the trailing Continuation argument.
     */
    Object write(T writeOnce, Continuation<? super T> continuousContinuation);
    Object reset(Continuation<? super Unit> continuousContinuation);
    Object isCurrent(T writeOnce,Continuation<? super Boolean> continuousContinuation);
}
