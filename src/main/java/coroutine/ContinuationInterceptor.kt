/*
 * Declares a context element, looked up by its companion Key, that wraps continuations and later
 * releases the wrapped ones.
 */
package coroutine

interface ContinuationInterceptor : CoroutineContext.Element {

    companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    fun <T> interceptContinuation(continuation: Continuation<in T>): Continuation<T>

    fun releaseInterceptedContinuation(continuation: Continuation<*>)
}
