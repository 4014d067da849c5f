/*
 * Checks both corruption handlers: ExceptionThrower rethrows the very exception it gets,
 * unwrapped, and NoopResult swallows it and returns null.
 */
package failures;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import androidx.datastore.core.CorruptionException;
import org.junit.Test;

public class CorruptionHandlersTest {
    @Test
    public void throwerRethrowsAndNoopGivesNull() {
        CorruptionException cause = new CorruptionException("bad file", null);
        try {
            new ExceptionThrower<String>().handleCorruption(cause, null);
            // fail throws an AssertionError, which catch (Exception) does not catch, so a missing
            // throw still fails the test.
            fail();
        } catch (Exception e) {
            assertSame(cause, e);
        }
        assertNull(new NoopResult<String>().handleCorruption(cause, null));
    }
}
