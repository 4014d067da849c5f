package t3;

import java.util.concurrent.CancellationException;

/**
 * Static helpers; b and d treat bit 1 of mask as "use the default", and obj is never read.
 */
final class y1_2 {
    public static final y_2 a(t1_2 job) {
        return new w1_2(job);
    }

    /**
     * When bit 1 of mask is set, the passed job is discarded and null is passed on instead.
     */
    public static /* synthetic */ y_2 b(t1_2 job, int mask, Object obj) {
        if ((mask & 1) != 0) {
            job = null;
        }
        return x1_2.a(job);
    }

    public static final void c(d3.g_2 context, CancellationException cancellationException) {
        t1_2 job = context.a(t1_2.c);
        // A context with no t1_2.c entry is left untouched.
        if (job != null) {
            job.x(cancellationException);
        }
    }

    /**
     * Bit 1 of mask replaces the passed exception with null before delegating.
     */
    public static /* synthetic */ void d(d3.g_2 context, CancellationException cancellationException, int mask, Object obj) {
        if ((mask & 1) != 0) {
            cancellationException = null;
        }
        x1_2.c(context, cancellationException);
    }

    public static final void e(d3.g_2 context) {
        t1_2 job = context.a(t1_2.c);
        if (job != null) {
            x1_2.f(job);
        }
    }

    public static final void f(t1_2 job) {
        if (!job.b()) {
            throw job.t();
        }
    }
}
