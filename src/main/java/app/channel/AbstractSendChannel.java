/*
 * Base for send-side nodes in a lock-free list. By default an offer succeeds and an element has no
 * undelivered handler; subclasses define how closing completes.
 */
package app.channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.AbstractChannelKt;
import kotlinx.coroutines.internal.Symbol;

public abstract class AbstractSendChannel<E> extends kotlinx.coroutines.internal.LockFreeLinkedListNode implements SendChannel<E> {
    public abstract void completeSendClosed(ClosedChannel<?> closedChannel);

    @Override
    public Symbol offerResult() {
        return AbstractChannelKt.OFFER_SUCCESS;
    }

    public Function1<Throwable, Unit> getUndeliveredHandler(E element) {
        return null;
    }
}
