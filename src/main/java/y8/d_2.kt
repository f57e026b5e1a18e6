/*
 * Declares the generic interface d_2, which extends a_2 with the same R and adds no members.
 */
package y8

interface d_2<R> : a_2<R>
