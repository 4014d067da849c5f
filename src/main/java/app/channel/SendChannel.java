/*
 * Declares a contract only; what tryResumeReceive returns and when completeReceive may follow is
 * left to implementers.
 */
package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

/**
 * The side that takes an offered element: the offer outcome, then try and complete a receive.
 */
public interface SendChannel<E> {
    Object offerResult();

    Symbol tryResumeReceive(E e, LockFreeLinkedListNode.PrepareOp op);

    void completeReceive(E e);
}
