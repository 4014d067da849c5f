/*
 * Pairs a coroutine context with a throwable, so code holding the context can read the exception
 * while lookups and folds behave exactly as on the wrapped context.
 */
package app.flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ExceptionContext implements CoroutineContext {
    public final Throwable exception;
    private final CoroutineContext delegate;

    public ExceptionContext(Throwable e, CoroutineContext delegate) {
        super();
        this.exception = e;
        this.delegate = delegate;
    }

    @Override
    public <E extends Element> E get(Key<E> key) {
        return delegate.get(key);
    }

    @Override
    public CoroutineContext minusKey(Key<?> key) {
        return delegate.minusKey(key);
    }

    @Override
    public <R> R fold(R r, Function2<? super R, ? super Element, ? extends R> operation) {
        return delegate.fold(r, operation);
    }

    /**
     * plus and minusKey return the delegate's result, so the context they produce no longer
     * carries the exception.
     */
    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return delegate.plus(context);
    }
}
