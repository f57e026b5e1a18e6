/*
 * Pairs a storage directory path with the label text shown for it.
 */
package app.util

class StorageOption(val path: String, val description: String)
