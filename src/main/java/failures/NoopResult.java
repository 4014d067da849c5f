/*
 * A corruption handler that answers every corruption with null, ignoring both the cause and the
 * continuation.
 */
package failures;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;
import kotlin.coroutines.Continuation;

public final class NoopResult<T> implements CorruptionHandler<T> {
    @Override
    public Object handleCorruption(CorruptionException cause, Continuation<? super T> continuation) {
        return null;
    }
}
