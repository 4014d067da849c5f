package datastore;

import d3.d_2;

public interface DataMigration<T> {
    /**
     * The failure arrives wrapped; the result goes through the trailing d_2 argument.
     */
    Object migrate(WrappedException exception,d_2<? super T> continuousContinuation);
}
