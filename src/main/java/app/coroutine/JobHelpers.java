/*
 * Job helpers for coroutines: building a CompletableJob, cancelling the job that a context holds,
 * and throwing when that job is no longer active. The context forms act on the Job stored under
 * Job.Key, and the $default forms replace arguments as their mask says before delegating to JobKt.
 */
package app.coroutine;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobImpl;
import kotlinx.coroutines.JobKt;

/**
 * Static helpers; the $default forms treat bit 1 of mask as "use the default", and obj is never read.
 */
final class JobHelpers {
    public static final CompletableJob Job(Job job) {
        return new JobImpl(job);
    }

    /**
     * When bit 1 of mask is set, the passed job is discarded and null is passed on instead.
     */
    public static /* synthetic */ CompletableJob Job$default(Job job, int mask, Object obj) {
        if ((mask & 1) != 0) {
            job = null;
        }
        // This delegates to JobKt.Job, not to this class's Job.
        return JobKt.Job(job);
    }

    public static final void cancel(CoroutineContext context, CancellationException cancellationException) {
        Job job = context.get(Job.Key);
        // A context with no Job.Key entry is left untouched.
        if (job != null) {
            job.cancel(cancellationException);
        }
    }

    /**
     * Bit 1 of mask replaces the passed exception with null before delegating.
     */
    public static /* synthetic */ void cancel$default(CoroutineContext context, CancellationException cancellationException, int mask, Object obj) {
        if ((mask & 1) != 0) {
            cancellationException = null;
        }
        JobKt.cancel(context, cancellationException);
    }

    public static final void ensureActive(CoroutineContext context) {
        Job job = context.get(Job.Key);
        if (job != null) {
            JobKt.ensureActive(job);
        }
    }

    public static final void ensureActive(Job job) {
        // The job's own CancellationException is thrown as soon as isActive is false, so a
        // cancelled or completed job stops the caller at this point.
        if (!job.isActive()) {
            throw job.getCancellationException();
        }
    }
}
