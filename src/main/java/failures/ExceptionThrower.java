/*
 * A DataStore corruption handler that rethrows the CorruptionException it is given instead of
 * producing replacement data, so corruption handling ends with that exception.
 */
package failures;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;
import kotlin.coroutines.Continuation;

public final class ExceptionThrower<T> implements CorruptionHandler<T> {
    @Override
    public Object handleCorruption(CorruptionException cause, Continuation<? super T> continuation) {
        // E is fixed to RuntimeException, so no throws clause is needed; the return type only lets
        // this line be written as a throw.
        throw ExceptionThrower.<RuntimeException>sneakyThrow(cause);
    }

    // Rethrows the exception without requiring a checked-exception declaration.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
