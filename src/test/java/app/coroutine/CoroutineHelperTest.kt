/*
 * Exercises the startCoroutine and runInChannel helpers by hand, with no dispatcher, through a
 * Recorder continuation that stores whatever result it is resumed with. startCoroutine runs the
 * receiver block at once on the calling thread until it suspends. It then hands the final value or
 * exception to the completion. Thread-local elements of the completion's context are installed
 * during the run and restored afterwards. runInChannel runs a block against a ScopeCoroutine and
 * returns its value, rethrows its exception or returns COROUTINE_SUSPENDED. The suppression lets
 * the test reach internal kotlinx members such as ScopeCoroutine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class CoroutineHelperTest {
    /**
     * result stays null until resumeWith is called, which is how the tests tell that a block is
     * still suspended.
     */
    private class Recorder(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
        var result: Result<Any?>? = null
        override fun resumeWith(result: Result<Any?>) {
            this.result = result
        }
    }

    @Test
    fun startCoroutineRunsBlockToCompletion() {
        var parked: Continuation<Int>? = null
        // Adds the receiver's length to the value the parked continuation is resumed with: "abc"
        // gives 3, plus 4, giving 7.
        val block: suspend String.() -> Any? = { length + suspendCoroutine<Int> { parked = it } }
        val completion = Recorder()
        block.startCoroutine("abc", completion)
        // Still null, so startCoroutine returned while the block was parked.
        assertNull(completion.result)
        parked!!.resumeWith(Result.success(4))
        assertEquals(7, completion.result!!.getOrThrow())
    }

    @Test
    fun startCoroutineHandsExceptionToCompletionAndRestoresThreadContext() {
        val local = ThreadLocal<String>()
        val completion = Recorder(local.asContextElement("inside"))
        val error = IllegalStateException("boom")
        var seen: String? = null
        // Reads the thread local inside the block before throwing, to prove the context element
        // was installed during the run.
        val block: suspend Unit.() -> Any? = { seen = local.get(); throw error }
        block.startCoroutine(Unit, completion)
        assertEquals("inside", seen)
        assertNull(local.get())
        assertSame(error, completion.result!!.exceptionOrNull())
    }

    @Test
    fun runInChannelReturnsValueRethrowsFailureAndReportsSuspension() {
        val block: suspend String.() -> Any? = { "$this!" }
        assertEquals("ok!", runInChannel(ScopeCoroutine(EmptyCoroutineContext, Recorder()), "ok", block))

        val error = IllegalArgumentException("bad")
        val failing: suspend String.() -> Any? = { throw error }
        try {
            runInChannel(ScopeCoroutine(EmptyCoroutineContext, Recorder()), "x", failing)
            fail()
        } catch (e: IllegalArgumentException) {
            assertSame(error, e)
        }

        // The suspendCoroutine lambda never resumes, so the block stays suspended and runInChannel
        // returns the marker.
        val parking: suspend String.() -> Any? = { suspendCoroutine<Any?> { } }
        assertSame(COROUTINE_SUSPENDED, runInChannel(ScopeCoroutine(EmptyCoroutineContext, Recorder()), "x", parking))
    }
}
