/*
 * Checks ClosedChannel's exception and toString rules. With a null cause, each getter builds a new
 * ClosedSendChannelException or ClosedReceiveChannelException on every call. With a cause, both
 * getters return that same object. toString is "Closed@", then the kotlinx hex address, then the
 * cause in brackets.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import kotlinx.coroutines.channels.ClosedSendChannelException;
import org.junit.Test;

public class ClosedChannelTest {
    @Test
    public void exceptionsWithoutCauseAreFreshClosedExceptions() {
        ClosedChannel<String> closed = new ClosedChannel<>(null);
        assertTrue(closed.getSendException() instanceof ClosedSendChannelException);
        assertTrue(closed.getReceiveException() instanceof ClosedReceiveChannelException);
        // Two calls give different objects, so the exception is created per call and not cached.
        assertNotSame(closed.getSendException(), closed.getSendException());
        assertEquals("Closed@" + DebugStringsKt.getHexAddress(closed) + "[null]", closed.toString());
    }

    @Test
    public void exceptionsWithCauseAreTheCause() {
        IllegalStateException cause = new IllegalStateException("gone");
        ClosedChannel<String> closed = new ClosedChannel<>(cause);
        assertSame(cause, closed.getSendException());
        assertSame(cause, closed.getReceiveException());
        assertEquals("Closed@" + DebugStringsKt.getHexAddress(closed) + "[" + cause + "]", closed.toString());
    }
}
