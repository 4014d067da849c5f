/*
 * Rethrows an abort exception unless it was raised for the given collector.
 */
package app.flow.internal;

import kotlinx.coroutines.flow.FlowCollector;

public final class FlowAbortKt {
    public static final void checkOwner(AbortFlowException exception, FlowCollector<?> emitter) {
        if(exception.flow != emitter) throw exception;
    }
}
