package datastore;

import base.UnitValue;
import d3.d_2;

public interface DataStoreOps<T> {
    /**
     * Each operation reports its result through the trailing d_2 argument.
     */
    Object write(T writeOnce, d_2<? super T> continuousContinuation);
    Object reset(d_2<? super UnitValue> continuousContinuation);
    Object isCurrent(T writeOnce,d_2<? super Boolean> continuousContinuation);
}
