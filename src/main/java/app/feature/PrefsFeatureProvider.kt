/*
 * Provider behaviour over SharedPreferences: a flag counts as known when its key is stored, and
 * its stored boolean decides it.
 */
package app.feature

import android.content.SharedPreferences

interface PrefsFeatureProvider : FeatureProvider {
    val prefs: SharedPreferences

    override fun hasFeature(feature: FeatureFlag): Boolean =
        prefs.contains(feature.key)

    override fun isFeatureEnabled(feature: FeatureFlag): Boolean =
        prefs.getBoolean(feature.key, false)
}
