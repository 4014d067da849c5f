/*
 * Checks two flow internals. checkOwner swallows an AbortFlowException only when it was raised for
 * the given collector, and rethrows it otherwise. ExceptionContext delegates get, minusKey, fold
 * and plus to the context it wraps. The two collectors are separate lambda instances used only for
 * their identity.
 */
package app.flow.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowCollector;
import org.junit.Test;

public class FlowInternalTest {
    private final FlowCollector<Object> owner = (value, continuation) -> null;
    private final FlowCollector<Object> other = (value, continuation) -> null;

    @Test
    public void checkOwnerAbsorbsOwnAbortAndRethrowsAnother() {
        AbortFlowException abort = new AbortFlowException(owner);
        FlowAbortKt.checkOwner(abort, owner);
        try {
            // other is not the owner the exception was built with, so the same exception object is
            // rethrown.
            FlowAbortKt.checkOwner(abort, other);
            fail();
        } catch (AbortFlowException e) {
            assertSame(abort, e);
        }
    }

    @Test
    public void exceptionContextDelegates() {
        CoroutineName name = new CoroutineName("n");
        CoroutineContext inner = name.plus(Dispatchers.getIO());
        ExceptionContext context = new ExceptionContext(new RuntimeException(), inner);
        assertSame(name, context.get(CoroutineName.Key));
        assertEquals(inner.minusKey(CoroutineName.Key), context.minusKey(CoroutineName.Key));
        // fold counts two elements, the name and the IO dispatcher, so the stored exception adds
        // no element of its own.
        assertEquals(Integer.valueOf(2), context.fold(0, (count, element) -> count + 1));
        assertEquals(inner.plus(EmptyCoroutineContext.INSTANCE), context.plus(EmptyCoroutineContext.INSTANCE));
    }
}
