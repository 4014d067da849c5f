/*
 * Provides one shared continuation whose context is empty and whose resumeWith discards any result
 * or failure it receives. The private constructor keeps instance as its only object.
 */
package app.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * A continuation with an empty context that ignores its result.
 */
final class EmptyContinuation implements Continuation<Object> {
    public static final EmptyContinuation instance = new EmptyContinuation();

    private EmptyContinuation() {

    }

    private static final CoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;

    @Override
    public CoroutineContext getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object result) {

    }
}
