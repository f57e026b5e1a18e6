/*
 * Declares a resumable callback that carries a context and accepts an untyped result.
 */
package coroutine

interface Continuation<T> {

    val context: CoroutineContext

    fun resumeWith(result: Any?)

}
