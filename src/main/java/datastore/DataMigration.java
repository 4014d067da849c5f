package datastore;

import androidx.datastore.core.CorruptionException;
import kotlin.coroutines.Continuation;

public interface DataMigration<T> {
    /**
     * The failure arrives wrapped; the result goes through the trailing Continuation argument.
     */
    Object migrate(CorruptionException exception,Continuation<? super T> continuation);
}
