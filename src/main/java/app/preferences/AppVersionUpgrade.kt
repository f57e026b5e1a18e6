/*
 * Records the app version code on every call, first asking for the storage migration when the
 * stored version is below 24.
 */
package app.preferences

import android.content.Context
import app.util.DeviceUtils
import app.util.SharedPrefs

fun runVersionUpgrades(context: Context) {
    val prefs = SharedPrefs.getDefaultPrefs(context)
    // A missing key reads as 0, so a first run also counts as below 24.
    val storedAppVersion = prefs.getInt("app_version", 0)
    val currentVersion = DeviceUtils.getVersionCode(context)

    if (storedAppVersion < 24) {
        requireMigration(context)
    }

    prefs.edit()
            .putInt("app_version", currentVersion)
            .remove("app_version_server")
            .apply()
}

private fun requireMigration(context: Context) {
    ScopedStorageMigrator.markMigrationRequired(context)
}
