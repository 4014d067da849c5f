package app.channel;

import kotlinx.coroutines.internal.b0_2;

import app.coroutines.DebugStrings;
import app.coroutines.EmptyToken;

/**
 * Marks a closed channel. Offer and poll return this object itself, resume attempts always yield
 * the shared token, and both completions do nothing.
 */
public final class ClosedChannel<E> extends SendNode implements SendChannel<E> {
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
    public b0_2 tryResumeSend(kotlinx.coroutines.internal.o_2.b_2 op) {
        return EmptyToken.TOKEN;
    }

    @Override
    public ClosedChannel<E> pollResult() {
        return this;
    }

    /**
     * With no cause, a new SendClosedException is built on every call; otherwise the stored cause
     * is returned unchanged.
     */
    public final Throwable getSendException() {
        Throwable th = this.cause;
        if (th == null) {
            return new SendClosedException("Channel was closed");
        }
        return th;
    }

    /**
     * Same rule as for sending, with ReceiveClosedException when there is no cause.
     */
    public final Throwable getReceiveException() {
        Throwable th = this.cause;
        if (th == null) {
            return new ReceiveClosedException("Channel was closed");
        }
        return th;
    }

    @Override
    public b0_2 tryResumeReceive(E e, kotlinx.coroutines.internal.o_2.b_2 op) {
        return EmptyToken.TOKEN;
    }

    @Override
    public String toString() {
        return "Closed@" + DebugStrings.hexAddress(this) + '[' + this.cause + ']';
    }
}
