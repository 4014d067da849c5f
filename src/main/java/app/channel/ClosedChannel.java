/*
 * Marks a closed channel. Offer and poll return this node so callers can tell that the channel is
 * closed, resume attempts always succeed, and completion callbacks do nothing.
 */
package app.channel;

import kotlinx.coroutines.CancellableContinuationImplKt;
import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import kotlinx.coroutines.channels.ClosedSendChannelException;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public final class ClosedChannel<E> extends SendNode implements SendChannel<E> {
    /**
     * Null means closed normally. The exception getters then build a fresh closed-channel
     * exception.
     */
    public final Throwable cause;

    @Override
    public ClosedChannel<E> offerResult() {
        return this;
    }

    @Override
    public void completeReceive(E e) {
    }

    @Override
    public void completeSend() {
    }

    public ClosedChannel(Throwable th) {
        this.cause = th;
    }

    @Override
    public Symbol tryResumeSend(LockFreeLinkedListNode.PrepareOp op) {
        return CancellableContinuationImplKt.RESUME_TOKEN;
    }

    @Override
    public ClosedChannel<E> pollResult() {
        return this;
    }

    /**
     * With no cause, a new ClosedSendChannelException is built on every call; otherwise the stored cause
     * is returned unchanged.
     */
    public final Throwable getSendException() {
        Throwable th = this.cause;
        if (th == null) {
            return new ClosedSendChannelException("Channel was closed");
        }
        return th;
    }

    /**
     * Same rule as for sending, with ClosedReceiveChannelException when there is no cause.
     */
    public final Throwable getReceiveException() {
        Throwable th = this.cause;
        if (th == null) {
            return new ClosedReceiveChannelException("Channel was closed");
        }
        return th;
    }

    @Override
    public Symbol tryResumeReceive(E e, LockFreeLinkedListNode.PrepareOp op) {
        return CancellableContinuationImplKt.RESUME_TOKEN;
    }

    @Override
    public String toString() {
        // The hex address separates instances, and the brackets show the cause, or null.
        return "Closed@" + DebugStringsKt.getHexAddress(this) + '[' + this.cause + ']';
    }
}
