/*
 * Holds the markers from a partition, split into inside and outside lists.
 */
package app.math

import app.geometry.Marker

class PartitionResult(
    val inside: List<Marker>,
    private val outside: List<Marker>
)
