/*
 * Tests JobHelpers, the Java-facing wrappers of kotlinx Job functions, and SharedDispatchers.
 * Job(parent) creates a CompletableJob. cancel and ensureActive accept either a Job or a
 * CoroutineContext and act on the Job in it, and a context without a Job passes without throwing.
 * The $default forms take a bit mask whose bit 1 makes the first optional argument fall back to
 * its default: the cause in cancel and the parent in Job.
 */
package app.coroutine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import org.junit.Test;

public class JobHelpersTest {
    @Test
    public void cancelCancelsTheContextJob() {
        CompletableJob job = JobHelpers.Job(null);
        CancellationException reason = new CancellationException("stop");
        JobHelpers.cancel(job, reason);
        assertFalse(job.isActive());
        assertSame(reason, job.getCancellationException());
        // A context with no Job is accepted without throwing.
        JobHelpers.cancel(EmptyCoroutineContext.INSTANCE, reason);

        CompletableJob other = JobHelpers.Job(null);
        // Mask 1 discards reason, so the job is cancelled with a default cause of its own.
        JobHelpers.cancel$default(other, reason, 1, null);
        assertFalse(other.isActive());
        assertTrue(other.getCancellationException() != reason);
    }

    @Test
    public void activeCheckThrowsOnlyForCancelledJob() {
        CompletableJob job = JobHelpers.Job(null);
        JobHelpers.ensureActive(job);
        // The cast selects the CoroutineContext overload; a Job is also its own context element.
        JobHelpers.ensureActive((CoroutineContext) job);
        JobHelpers.ensureActive(EmptyCoroutineContext.INSTANCE);
        CancellationException reason = new CancellationException("stop");
        job.cancel(reason);
        try {
            JobHelpers.ensureActive(job);
            fail();
        } catch (CancellationException e) {
            // The exception thrown is the very cause the job was cancelled with.
            assertSame(reason, e);
        }
        try {
            JobHelpers.ensureActive((CoroutineContext) job);
            fail();
        } catch (CancellationException e) {
            assertSame(reason, e);
        }
    }

    @Test
    public void childJobFollowsParentUnlessMaskDropsIt() {
        Job parent = JobHelpers.Job(null);
        CompletableJob child = JobHelpers.Job(parent);
        // Mask 1 drops the parent argument, so detached has no parent and survives parent.cancel.
        CompletableJob detached = JobHelpers.Job$default(parent, 1, null);
        parent.cancel(null);
        assertFalse(child.isActive());
        assertTrue(detached.isActive());
    }

    @Test
    public void dispatchersAreTheShared() {
        // SharedDispatchers hands out the same kotlinx dispatcher instances.
        assertSame(Dispatchers.getDefault(), SharedDispatchers.getDefault());
        assertSame(Dispatchers.getIO(), SharedDispatchers.getIO());
        assertSame(Dispatchers.getMain(), SharedDispatchers.getMain());
    }
}
