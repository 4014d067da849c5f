package app.flow.internal;

import kotlinx.coroutines.flow.FlowCollector;

import java.util.concurrent.CancellationException;

/**
 * Cancellation thrown to abort a flow; carries the collector that aborted it.
 */
public final class AbortFlowException extends CancellationException {

    /**
     * checkOwner compares this by identity. It is transient, so it is left out when the exception
     * is serialised.
     */
    public transient final FlowCollector<?> flow;

    public AbortFlowException(FlowCollector<?> owner) {
        super("Flow was aborted, no more elements needed");
        this.flow = owner;
    }

    // No stack trace is recorded
    @Override
    public Throwable fillInStackTrace() {
        // An empty trace keeps the throw cheap, because this cancellation ends a flow and does not
        // report an error.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
