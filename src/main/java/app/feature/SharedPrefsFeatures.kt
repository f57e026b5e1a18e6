package app.feature

import android.content.SharedPreferences
import androidx.core.content.edit
import app.content.component
import app.util.CrashReporter
import app.util.SharedPrefs

/**
 * Feature provider backed by shared preferences. Use [FeatureFlags.isEnabled] to check if a
 * feature is enabled or not.
 */
object SharedPrefsFeatures : PrefsFeatureProvider {

    /**
     * FeatureFlags asks lower versions first, so this comes before HardcodedFeatureProvider (4).
     */
    override val version = 3

    override val prefs: SharedPreferences
        get() {
            // Looked up on every access; nothing is cached in this object.
            val context = component().context
            return SharedPrefs.getFeaturePrefs(context)
        }

    /**
     * Clears all stored [Feature] keys and enables the given ones. [FeatureType]s are not reset.
     */
    fun applyFeatureKeys(keys: List<String>) {
        // All removes and puts happen in one edit block, applied together when it ends.
        prefs.edit {
            // clear currently 'enabled' optional 'features'.
            // This will not affect [FeatureType]s
            Feature.values().forEach { feature ->
                remove(feature.key)
            }
            for (key in keys) {
                // first check legacy list of keys
                if (legacyFeatureKeys.contains(key)) {
                    // don't save key
                    continue
                }
                // then check if key is a valid optional feature and report
                // non-existent feature keys
                try {
                    val feature = Feature.fromKey(key)
                    // On an unknown key, report it and go on with the remaining keys.
                    putBoolean(feature.key, true)
                } catch (e: IllegalArgumentException) {
                    // key is referencing a non-existent feature
                    CrashReporter.reportHandled(e, "Invalid feature key: $key")
                }
            }
        }
    }
}
