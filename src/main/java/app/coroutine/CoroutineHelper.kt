/*
 * Runs a suspending block straight on the calling thread, with no dispatcher, and turns its
 * immediate outcome into a value, a thrown exception or the suspension marker. runInChannel uses a
 * ScopeCoroutine as the continuation and, when the block finishes at once, completes that scope a
 * single time, so the scope's resulting state decides what is returned. startCoroutine instead
 * installs the completion's thread context around the call and delivers any immediate result or
 * failure to the completion itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.unboxState

/**
 * 在当前线程直接执行挂起函数，返回其结果或 [COROUTINE_SUSPENDED]。
 */
public fun <T, R> runInChannel(
    channel: ScopeCoroutine<in T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {

    val value: Any? = try {
        block.startCoroutineUninterceptedOrReturn(receiver, channel)
    } catch (e: Throwable) {
        // A synchronous throw is wrapped rather than propagated, so the scope is still completed
        // through makeCompletingOnce like a normal value.
        CompletedExceptionally(e)
    }
    // A suspended block reports through channel later, so only a value that is already finished is
    // handed to makeCompletingOnce.
    if (value !== COROUTINE_SUSPENDED) {
        val state = channel.makeCompletingOnce(value)
        when {
            // The scope still has unfinished children, so the caller sees a suspension and the
            // final result reaches the scope later.
            state === COMPLETING_WAITING_CHILDREN ->
                return COROUTINE_SUSPENDED
            state is CompletedExceptionally ->
                throw state.cause
            else ->
                return state.unboxState()
        }
    }
    return COROUTINE_SUSPENDED
}


/**
 * 用于启动挂起函数的可调用函数。
 * [completion]是将接收结果或异常的完成。
 */
public fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    // The continuation returned here is the one resumed everywhere below, including on failure.
    val safe = probeCoroutineCreated(completion)

    val result = try {
        val context = completion.context
        // Keeps the previous value from updateThreadContext so the finally block restores it even when the block
        // throws.
        val old = updateThreadContext(context, null)
        try {
            this.startCoroutineUninterceptedOrReturn(receiver, safe)
        } finally {
            restoreThreadContext(context, old)
        }

    } catch (e: Throwable) {
        // Returning right after resuming with the failure keeps the success branch from resuming
        // the same continuation a second time.
        safe.resumeWith(Result.failure(e))
        return
    }
    // When the block suspended, it resumes safe by itself later.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        safe.resumeWith(Result.success(result as T))
    }
}
