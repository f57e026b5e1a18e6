/*
 * Returns the standard library's internal suspension marker, reached by suppressing visibility
 * checks.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.intrinsics.CoroutineSingletons

internal fun COROUTINE_SUSPENDED(): Any = CoroutineSingletons.COROUTINE_SUSPENDED
