package t3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import org.junit.Test;

public class JobHelpersTest {
    @Test
    public void cancelCancelsTheContextJob() {
        CompletableJob job = y1_2.a(null);
        CancellationException reason = new CancellationException("stop");
        y1_2.c(job, reason);
        assertFalse(job.isActive());
        assertSame(reason, job.getCancellationException());
        y1_2.c(EmptyCoroutineContext.INSTANCE, reason);

        CompletableJob other = y1_2.a(null);
        y1_2.d(other, reason, 1, null);
        assertFalse(other.isActive());
        assertTrue(other.getCancellationException() != reason);
    }

    @Test
    public void activeCheckThrowsOnlyForCancelledJob() {
        CompletableJob job = y1_2.a(null);
        y1_2.f(job);
        y1_2.e(job);
        y1_2.e(EmptyCoroutineContext.INSTANCE);
        CancellationException reason = new CancellationException("stop");
        job.cancel(reason);
        try {
            y1_2.f(job);
            fail();
        } catch (CancellationException e) {
            assertSame(reason, e);
        }
        try {
            y1_2.e(job);
            fail();
        } catch (CancellationException e) {
            assertSame(reason, e);
        }
    }

    @Test
    public void childJobFollowsParentUnlessMaskDropsIt() {
        Job parent = y1_2.a(null);
        CompletableJob child = y1_2.a(parent);
        CompletableJob detached = y1_2.b(parent, 1, null);
        parent.cancel(null);
        assertFalse(child.isActive());
        assertTrue(detached.isActive());
    }

    @Test
    public void dispatchersAreTheShared() {
        assertSame(Dispatchers.getDefault(), z0_2.a());
        assertSame(Dispatchers.getIO(), z0_2.b());
        assertSame(Dispatchers.getMain(), z0_2.c());
    }
}
