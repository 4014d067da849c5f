/*
 * A lock-free list node for a waiting send; what tryResumeSend returns and when completeSend may
 * follow is left to subclasses.
 */
package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

/**
 * A queued send: the poll outcome, then try and complete the send.
 */
public abstract class SendNode extends LockFreeLinkedListNode {
    public abstract Object pollResult();

    public abstract Symbol tryResumeSend(LockFreeLinkedListNode.PrepareOp op);

    public abstract void completeSend();
}
