package failures;

import d3.d_2;

public final class NoopResult<T> implements m.b_2<T> {
    @Override
    public Object a(m.a_2 cause, d_2<? super T> continuation) {
        // Ignores the cause and continuation and always returns null.
        return null;
    }
}
