package failures;

import d3.d_2;

public final class ExceptionThrower<T> implements m.b_2<T> {
    @Override
    public Object a(m.a_2 cause, d_2<? super T> continuation) {
        // sneakyThrow never returns; the throw keyword only lets this method compile without a
        // return value.
        throw ExceptionThrower.<RuntimeException>sneakyThrow(cause);
    }

    // Rethrows the exception without requiring a checked-exception declaration.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
