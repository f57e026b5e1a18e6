/*
 * Common contract of Feature and FeatureType: a lookup key and a default state.
 */
package app.feature

interface FeatureFlag {
    val key: String
    val isEnabledByDefault: Boolean
}
