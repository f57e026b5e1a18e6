/*
 * Declares a context whose elements are fetched by typed key, and get's return type is non-null.
 */
package coroutine

interface CoroutineContext {

    interface Element : CoroutineContext

    interface Key<E : Element>

    fun <E : Element> get(key: Key<E>): E
}
